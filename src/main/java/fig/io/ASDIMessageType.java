/*
 * Defines a fixed registry of ten message kinds, each pairing a two-character code and a
 * description with the ordered list of fields its messages carry. The static block builds every
 * instance and then a map from code to instance. getType is the lookup ASDIMessage uses, and the
 * list from getFieldsUsed tells its parser which field number each space-separated token fills.
 * Instances are only created here, and equality and hashing go by the code string alone.
 */
package fig.io;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class ASDIMessageType {
    
    // Message types:
    static final ASDIMessageType AF;
    static final ASDIMessageType AZ;
    static final ASDIMessageType DZ;
    static final ASDIMessageType FZ;
    static final ASDIMessageType RZ;
    static final ASDIMessageType TZ;
    static final ASDIMessageType UZ;
    static final ASDIMessageType RT;
    static final ASDIMessageType TO;
    static final ASDIMessageType HB;
    
    //Message types keyed by String:
    private static final Map MESSAGE_TYPES;
    
    static {
        
        // List order matters: the n-th token of a message body is stored under the n-th field
        // here, so the sixth token of an AF message lands in FIELD_17.
        List listAF = new Vector();
        listAF.add(NASField.FIELD_1); 
        listAF.add(NASField.FIELD_2); 
        listAF.add(NASField.FIELD_26);
        listAF.add(NASField.FIELD_27);
        listAF.add(NASField.FIELD_12); 
        listAF.add(NASField.FIELD_17); 
        AF = 
            new ASDIMessageType("AF", "Flight Plan Amendment", listAF);
        
        List listAZ = new Vector();
        listAZ.add(NASField.FIELD_1); 
        listAZ.add(NASField.FIELD_2); 
        listAZ.add(NASField.FIELD_26);
        listAZ.add(NASField.FIELD_27);
        listAZ.add(NASField.FIELD_28);
        AZ = 
            new ASDIMessageType("AZ", "Flight Arrival", listAZ);
        
        List listDZ = new Vector();
        listDZ.add(NASField.FIELD_1); 
        listDZ.add(NASField.FIELD_2); 
        listDZ.add(NASField.FIELD_3); 
        listDZ.add(NASField.FIELD_26);
        // Field numbers need not ascend: a DZ body's fourth token goes to FIELD_26 and its fifth
        // to FIELD_7.
        listDZ.add(NASField.FIELD_7); 
        listDZ.add(NASField.FIELD_27);
        listDZ.add(NASField.FIELD_28);
        DZ = 
            new ASDIMessageType("DZ", "Flight Departure", listDZ);
        
        List listFZ = new Vector();
        listFZ.add(NASField.FIELD_1); 
        listFZ.add(NASField.FIELD_2); 
        listFZ.add(NASField.FIELD_3); 
        listFZ.add(NASField.FIELD_5); 
        listFZ.add(NASField.FIELD_6); 
        listFZ.add(NASField.FIELD_7); 
        listFZ.add(NASField.FIELD_8); 
        listFZ.add(NASField.FIELD_10); 
        FZ = 
            new ASDIMessageType("FZ", "Flight Plan", listFZ);
        
        List listRZ = new Vector();
        listRZ.add(NASField.FIELD_1); 
        listRZ.add(NASField.FIELD_2); 
        listRZ.add(NASField.FIELD_26);
        listRZ.add(NASField.FIELD_27);
        RZ = 
            new ASDIMessageType("RZ", "Flight Cancellation", listRZ);
        
        List listTZ = new Vector();
        listTZ.add(NASField.FIELD_1); 
        listTZ.add(NASField.FIELD_2); 
        listTZ.add(NASField.FIELD_5); 
        listTZ.add(NASField.FIELD_8); 
        listTZ.add(NASField.FIELD_23); 
        TZ = 
            new ASDIMessageType("TZ", "Flight Tracking", listTZ);
        
        List listUZ = new Vector();
        listUZ.add(NASField.FIELD_1); 
        listUZ.add(NASField.FIELD_2); 
        listUZ.add(NASField.FIELD_3); 
        listUZ.add(NASField.FIELD_5); 
        listUZ.add(NASField.FIELD_6); 
        listUZ.add(NASField.FIELD_7); 
        listUZ.add(NASField.FIELD_8); 
        listUZ.add(NASField.FIELD_10); 
        UZ = 
            new ASDIMessageType("UZ", "Boundary Crossing", listUZ);

        List listRT = new Vector();
        // Types listing only FIELD_1 keep just the first token of the body as a field; the rest is
        // reachable only through the message's raw text.
        listRT.add(NASField.FIELD_1); 
        RT = 
            new ASDIMessageType("RT", "ETMS Flight Predictions", listRT);

        List listTO = new Vector();
        listTO.add(NASField.FIELD_1); 
        TO = 
            new ASDIMessageType("TO", "ETMS Trans-Oceanic Tracking", listTO);
            
        List listHB = new Vector();
        listHB.add(NASField.FIELD_1); 
        HB = 
            new ASDIMessageType("HB", "ETMS Heartbeat", listHB);
            
        // The map is filled after every constant is assigned. The puts read the constants through
        // the class name, which the compiler does not check for definite assignment, so moving
        // this block earlier would store nulls.
        MESSAGE_TYPES = new HashMap();
        MESSAGE_TYPES.put("AF", ASDIMessageType.AF);
        MESSAGE_TYPES.put("AZ", ASDIMessageType.AZ);
        MESSAGE_TYPES.put("DZ", ASDIMessageType.DZ);
        MESSAGE_TYPES.put("FZ", ASDIMessageType.FZ);
        MESSAGE_TYPES.put("RZ", ASDIMessageType.RZ);
        MESSAGE_TYPES.put("TZ", ASDIMessageType.TZ);
        MESSAGE_TYPES.put("UZ", ASDIMessageType.UZ);
        MESSAGE_TYPES.put("RT", ASDIMessageType.RT);
        MESSAGE_TYPES.put("TO", ASDIMessageType.TO);
        MESSAGE_TYPES.put("HB", ASDIMessageType.HB);
    }
    
    // Data members:
    private String type;
    private String description;
    private List fieldsUsed;
    
    private ASDIMessageType(String type, String description, List fieldsUsed) {
        this.type = type;
        this.description = description;
        // A null list yields an empty Vector. A given list is wrapped read-only so callers of
        // getFieldsUsed cannot alter the shared registry, but the wrapper is a view, so changes to
        // the passed list would still show through.
        if (fieldsUsed == null) {
            this.fieldsUsed = new Vector();
        } else {
            this.fieldsUsed = Collections.unmodifiableList(fieldsUsed);
        }
    }
    
    String getTypeString() {
        return this.type;
    }
    
    String getDescription() {
        return this.description;
    }
    
    List getFieldsUsed() {
        return this.fieldsUsed;
    }
    
    /**
     * Hashes the code only, consistent with equals; a null code gives 1.
     */
    public int hashCode() {
        int rslt = 1;
        if (this.type != null) {
            rslt = this.type.hashCode();
        }
        return rslt;
    }
    
    public boolean equals(Object obj) {
        
        if (! (obj instanceof ASDIMessageType) ) {
            return false;
        }
        ASDIMessageType castObj = (ASDIMessageType)obj;
        
        boolean rslt = true;
        
        try {
            // Instances with the same code are equal whatever their description or fields. A null
            // code on this side throws and is caught as false.
            rslt = (rslt && this.type.equals(castObj.type));
        } catch (Exception e) {
            rslt = false;
        }
        
        return rslt;
    }
    
    public String toString() {
        return (this.type + " (" + this.description + ")");
    }
    
    /**
     * Lookup is exact and case-sensitive, so "tz" or a padded code returns null, as does null
     * input.
     */
    static ASDIMessageType getType(String typeStr) {
        if (typeStr == null) {
            return null;
        }
        return (ASDIMessageType) MESSAGE_TYPES.get(typeStr);
    }
    
    
}
