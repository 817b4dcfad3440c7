/*
 * Parses one fixed-layout text message into a frame, a message type and a table of field values.
 * The constructor checks the length and hands the first 16 characters to the inner Frame. It then
 * looks up the two-character code that follows through ASDIMessageType.getType and splits the rest
 * on spaces, assigning tokens in the order given by that type's field list. Accessors and toString
 * read the table by field number. Message equality and hashing depend only on the raw text, while
 * Frame compares its own parsed parts.
 */
package fig.io;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

class ASDIMessage {

    // Data members:
    private Frame frame;
    private String text;
    private ASDIMessageType type;
    /**
     * Indexed by field number, not by token position. Slots for fields the type does not list, or
     * that got no token, stay null. With thirty slots, a field number of 30 or more overflows the
     * array, which the constructor reports as a format error.
     */
    private String[] fieldValues;

    ASDIMessage(String msgText) throws MessageFormatException {
        try {

            // Validate the message text by checking for a valid message frame
            // (16-character frame followed by a 2-character message type):
            int minMsgLength = 18;
            // Eighteen characters is the smallest text that holds both the 16-character frame and
            // the type code, so null or shorter text fails before any parsing.
            if (msgText == null || msgText.length() < minMsgLength) {
                throw new MessageFormatException("Invalid message format: " + msgText);
            }

            // Ok, we've got a message that looks valid enough...

            // Store off the message text as passed in by the caller:
            this.text = msgText;

            // Create the message frame object:
            this.frame = new Frame(msgText);

            // Extract the message body:
            String msgBody = msgText.substring(16);

            // Extract the message type:
            String msgTypeStr = msgBody.substring(0, 2);
            this.type = ASDIMessageType.getType(msgTypeStr);
            // getType returns null for any code outside its registry, and without this check a
            // later getFieldsUsed call would fail on the null type.
            if (this.type == null) {
                throw new MessageFormatException("Unknown message type: " + msgTypeStr);
            }

            // Extract the message fields:
            this.fieldValues = new String[30];
            Arrays.fill(this.fieldValues, null);
            // The body still begins with the type code, so the first token is the code plus
            // anything before the first space, and it goes to the first listed field. Example: a
            // TZ body of five tokens fills FIELD_1, FIELD_2, FIELD_5, FIELD_8 and FIELD_23 in that
            // order. With only three tokens, the last two stay null, and tokens beyond the list
            // are ignored.
            StringTokenizer fieldTokens = new StringTokenizer(msgBody, " ");
            List fieldsUsed = this.type.getFieldsUsed();
            for (int i = 0; i < fieldsUsed.size(); i++) {
                if (fieldTokens.hasMoreTokens()) {
                    NASField currField = (NASField)fieldsUsed.get(i);
                    this.fieldValues[currField.getNumber()] = fieldTokens.nextToken();
                }
            }

        } catch (MessageFormatException mfe) {
            // Format errors raised above are rethrown as they are so their message is kept;
            // anything else, such as an index past the array, is wrapped.
            throw mfe;
        } catch (Exception e) {
            throw new MessageFormatException("Invalid message format--caught exception: " + e);
        }
    }

    Frame getFrame() {
        return this.frame;
    }

    String getText() {
        return this.text;
    }

    ASDIMessageType getType() {
        return this.type;
    }

    /**
     * Derives a three-character carrier code from the flight identifier in FIELD_2, or returns
     * null when none can be derived.
     */
    String getAirline() {

        String flightNum = getField(NASField.FIELD_2);
        if (flightNum == null || flightNum.length() == 0) {
            return null;
        }
            
        // A bare N, or an N followed by a digit, is padded with two spaces to three characters:
        // "N123AB" and "N" both give "N  ", while "NWA12" falls through to the next test.
        if (flightNum.charAt(0) == 'N' && 
            (flightNum.length() == 1 || Character.isDigit(flightNum.charAt(1)))) {
            return "N  ";
        }

        // Otherwise the first three characters must all be non-digits: "UAL123" gives "UAL", while
        // "AB1", "12AB" or any two-character value give null.
        if (flightNum.length() >= 3 &&
            !Character.isDigit(flightNum.charAt(0)) && 
            !Character.isDigit(flightNum.charAt(1)) &&
            !Character.isDigit(flightNum.charAt(2))) {
            return flightNum.substring(0, 3);
        }
        
        return null;
    }

    /**
     * Returns null for any field the message's type does not list or that had no token.
     */
    String getField(NASField field) {
        return this.fieldValues[field.getNumber()];
    }

    /**
     * Hashes only the text, matching equals, so messages built from identical text behave as the
     * same key.
     */
    public int hashCode() {
        int rslt = 1;

        if (this.text != null) {
            rslt = this.text.hashCode();
        }
        
        return rslt;
    }

    public boolean equals(Object obj) {

        if (! (obj instanceof ASDIMessage) ) {
            return false;
        }
        ASDIMessage castObj = (ASDIMessage)obj;
        
        boolean rslt = true;

        // A null text on this side throws NullPointerException, which the catch turns into false;
        // a null on the other side simply compares unequal.
        try {
            rslt = (rslt && this.text.equals(castObj.getText()));
        } catch (Exception e) {
            rslt = false;
        }

        return rslt;
    }
    
    public String toString() {
        StringBuffer rsltBuf = new StringBuffer("MESSAGE FRAME:\n");
        rsltBuf.append(this.frame.toString());
        rsltBuf.append("MESSAGE TYPE: " + this.type + "\n");
        rsltBuf.append("MESSAGE FIELDS:\n");
        // Fields print in the type's list order, which is the order their tokens were taken from
        // the text.
        List fieldsUsed = this.type.getFieldsUsed();
        for (int i = 0; i < fieldsUsed.size(); i++) {
            NASField currField = (NASField)fieldsUsed.get(i);
            rsltBuf.append(currField + " = " + 
                           this.fieldValues[currField.getNumber()] + "\n");
        }
        return rsltBuf.toString();
    }

   
    // Class Frame:
    class Frame {

        // Data members:
        private int sequenceNumber;
        /**
         * Only day, hour, minute and second come from the text; year, month and milliseconds are
         * whatever the clock held when the frame was parsed.
         */
        private Timestamp tStamp;
        private String facility;

        private Frame(String msgText) throws MessageFormatException {
            
            try {

                // The first four characters are a hexadecimal sequence number, so "00FF" yields
                // 255. The next eight are two-digit decimal day, hour, minute and second.
                this.sequenceNumber = Integer.parseInt(msgText.substring(0, 4), 16);
                
                int day    = Integer.parseInt(msgText.substring( 4,  6));        
                int hour   = Integer.parseInt(msgText.substring( 6,  8));
                int minute = Integer.parseInt(msgText.substring( 8, 10));
                int second = Integer.parseInt(msgText.substring(10, 12));
                
                // The calendar starts from the current time, so only the four fields set below
                // come from the text. The default lenient calendar rolls a day past the end of the
                // current month forward rather than rejecting it.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.DAY_OF_MONTH, day);
                cal.set(Calendar.HOUR_OF_DAY,  hour);
                cal.set(Calendar.MINUTE,       minute);
                cal.set(Calendar.SECOND,       second);

                this.tStamp = new Timestamp(cal.getTime().getTime());
                this.facility = msgText.substring(12, 16);

            } catch (Exception e) {
                // Any parse failure, such as a non-hex digit in the sequence number, becomes one
                // MessageFormatException carrying the whole text.
                throw new MessageFormatException("Bad message frame: " + msgText);
            }
        }

        int getSequenceNumber() {
            return this.sequenceNumber;
        }

        Timestamp getTimestamp() {
            return this.tStamp;
        }

        String getFacility() {
            return this.facility;
        }

        public int hashCode() {
            int rslt = this.sequenceNumber;
            if (this.tStamp != null) {
                // Only the parts that equals compares, as the rest comes from the parsing clock.
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.tStamp);
                // Packs the compared fields into seconds within the month: day 5 at 12:30:15 gives
                // ((5*24+12)*60+30)*60+15 = 477015. The sequence number and facility hash are
                // added to that.
                rslt += ((cal.get(Calendar.DAY_OF_MONTH) * 24 + cal.get(Calendar.HOUR_OF_DAY)) * 60
                         + cal.get(Calendar.MINUTE)) * 60 + cal.get(Calendar.SECOND);
            }
            if (this.facility != null) {
                rslt += this.facility.hashCode();
            }
            return rslt;
        }

        public boolean equals(Object obj) {

            if (! (obj instanceof Frame) ) {
                return false;
            }
            Frame castObj = (Frame)obj;

            boolean rslt = true;

            try {
                // Comparing calendar fields instead of the Timestamp values keeps two frames
                // parsed from the same text equal even when parsed in different months or
                // milliseconds.
                Calendar c1 = Calendar.getInstance();
                c1.setTime(this.tStamp);

                Calendar c2 = Calendar.getInstance();
                c2.setTime(castObj.getTimestamp());
                
                rslt = (rslt && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH));
                rslt = (rslt && c1.get(Calendar.HOUR_OF_DAY)  == c2.get(Calendar.HOUR_OF_DAY));
                rslt = (rslt && c1.get(Calendar.MINUTE)       == c2.get(Calendar.MINUTE));
                rslt = (rslt && c1.get(Calendar.SECOND)       == c2.get(Calendar.SECOND));
                
                rslt = (rslt && this.facility.equals(castObj.getFacility()));
                rslt = (rslt && this.sequenceNumber == castObj.getSequenceNumber());

            } catch (Exception e) {
                // A null timestamp on either side, or a null facility on this side, throws inside
                // the try and makes the frames unequal.
                rslt = false;
            }

            return rslt;
        }

        public String toString() {

            // The sequence number prints in hex without leading zeros, so 255 shows as 0xff.
            StringBuffer rsltBuf = 
                new StringBuffer("Sequence number: 0x" + 
                                 Integer.toHexString(this.sequenceNumber) + "\n");

            if (this.tStamp != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(this.tStamp);
                int day    = cal.get(Calendar.DAY_OF_MONTH);
                int hour   = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                rsltBuf.append("Timestamp: " + day + " of the month, " + 
                               hour +  ":" + minute + ":" + second + "\n");
            } else {
                rsltBuf.append("Timestamp:  null");
            }

            if (this.facility != null) {
                rsltBuf.append("Facility: " + this.facility + "\n");
            }
            
            return rsltBuf.toString();
        }
    }
}
