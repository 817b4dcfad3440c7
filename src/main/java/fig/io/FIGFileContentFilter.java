/*
 * Holds the settings for filtering feed content and turns them into one SQL SELECT over the feed
 * table, joined to the message table when a condition needs its columns. Within each category the
 * values are ORed, and the categories are ANDed under a single WHERE. The setters sort the string
 * values, drop duplicates and nulls, and never leave an array null, so getQuery, equals and
 * toString can index them freely. The two delay settings never reach the query; only toString,
 * equals, hashCode and clone use them.
 */
package fig.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The <code>FIGFileContentFilter</code> class takes into account all of the
 * user selected filtering conditions and converts them into an SQL query.
 *
 */
public class FIGFileContentFilter implements Serializable, Cloneable {
    /**
     * Fixed stream version; changing it makes filters serialized before the change unreadable.
     */
    static final long serialVersionUID = 11879L;

    // -------------------------------------------------------------------------
    // Filter Variables
    private long constantDelay;
    /**
     * Never negative, since the setter clamps at 0; 1.0 means unscaled and 0 is shown as "No
     * Delay".
     */
    private double delayScalar;
    /**
     * When true, getFilteringClause excludes feed rows whose seqnum is -1.
     */
    private boolean filterBadMessages;
    /**
     * Sorted, duplicate-free and null-free when set through setAirlines; an empty array means no
     * restriction on this column.
     */
    private String[] airlines;
    private String[] facilities;
    private String[] messageTypes;

    // -------------------------------------------------------------------------
    // Constructor
    public FIGFileContentFilter()
    {
        // Resetting here gives every new filter empty arrays, so no later method has to check for
        // null.
        this.initObj();
    }

    // -------------------------------------------------------------------------
    private void initObj()
    {
        this.resetFilteringConditions();
    }

    // -------------------------------------------------------------------------
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Writes every field, because all of them are part of the filter.
        oos.defaultWriteObject();
    }

    // -------------------------------------------------------------------------
    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        // Serialization skips this class's constructor, so the defaults are set first and then
        // overwritten by the values in the stream.
        this.initObj();
        ois.defaultReadObject();
    }

    // -------------------------------------------------------------------------
    String getQuery()
    {
        // Example: airlines {"AA"} with filterBadMessages true gives "SELECT feed.fts,feed.msg
        // FROM feed INNER JOIN message ON feed.fts = message.fts WHERE (message.aline = 'AA') AND
        // (feed.seqnum <> -1) ORDER BY feed.fts".
        StringBuffer buf = new StringBuffer();
        buf.append("SELECT feed.fts,feed.msg FROM feed");
        if (this.needInnerJoin())
            buf.append(this.getInnerJoinClause());
        buf.append(this.getFilteringClause());
        buf.append(this.getOrderByClause());
        return buf.toString();
    }

    // -------------------------------------------------------------------------
    boolean needInnerJoin()
    {
        // Only the airline and message-type conditions name message columns; facilities and the
        // bad-message test use feed columns, so they alone need no join. This test must stay in
        // step with getFilteringClause.
        if (this.airlines.length > 0 || this.messageTypes.length > 0)
            return true;
        return false;
    }

    // -------------------------------------------------------------------------
    String getInnerJoinClause()
    {
        // Starts with a space so it can be appended straight after the FROM clause.
        return " INNER JOIN message ON feed.fts = message.fts";
    }

    // -------------------------------------------------------------------------
    // Doubles single quotes so a value cannot end its SQL string literal
    private static String escape(String value)
    {
        // Nulls pass through, but the setters never store a null element.
        if (value == null)
            return null;
        return value.replace("'", "''");
    }

    // -------------------------------------------------------------------------
    String getFilteringClause()
    {
        // first records whether WHERE has been written yet, so the first category opens with WHERE
        // and each later one with AND.
        boolean first = true;
        StringBuffer buf = new StringBuffer();

        if (this.airlines.length > 0) {
            if (first) {
                buf.append(" WHERE");
                first = false;
            }
            else
                buf.append(" AND");
            // Example: airlines {"AA","UA"} appends " (message.aline = 'AA' OR message.aline =
            // 'UA')"; the parentheses keep the ORs from mixing with the outer ANDs.
            buf.append( " (message.aline = '" + escape(this.airlines[0]) + "'");
            for (int i=1; i<this.airlines.length; i++)
                buf.append( " OR message.aline = '" + escape(this.airlines[i]) + "'");
            buf.append(")");
        }

        if (this.messageTypes.length > 0) {
            if (first) {
                buf.append(" WHERE");
                first = false;
            }
            else
                buf.append(" AND");
            buf.append( " (message.mtype = '" + escape(this.messageTypes[0]) + "'");
            for (int i=1; i<this.messageTypes.length; i++)
                buf.append( " OR message.mtype = '"
                    + escape(this.messageTypes[i]) + "'");
            buf.append(")");
        }

        if (this.facilities.length > 0) {
            if (first) {
                buf.append(" WHERE");
                first = false;
            }
            else
                buf.append(" AND");
            buf.append( " (feed.fclty = '" + escape(this.facilities[0]) + "'");
            for (int i=1; i<this.facilities.length; i++)
                buf.append( " OR feed.fclty = '"
                    + escape(this.facilities[i]) + "'");
            buf.append(")");
        }

        if (this.filterBadMessages) {
            if (first) {
                buf.append(" WHERE");
                first = false;
            }
            else
                buf.append(" AND");
            // Feed rows carrying seqnum -1 are the ones this flag removes.
            buf.append(" (feed.seqnum <> -1)");
        }

        return buf.toString();
    }

    // -------------------------------------------------------------------------
    String getOrderByClause()
    {
        // Rows come back ordered by feed.fts.
        return " ORDER BY feed.fts";
    }


    // -------------------------------------------------------------------------
    public Object clone()
    {
        // Builds the copy through the setters, and each getter returns a fresh array, so the clone
        // shares no array with this filter.
        FIGFileContentFilter clone = new FIGFileContentFilter();
        clone.setConstantDelay( this.getConstantDelay() );
        clone.setDelayScalar( this.getDelayScalar() );
        clone.setFilterBadMessages( this.getFilterBadMessages() );
        clone.setAirlines( this.getAirlines() );
        clone.setFacilities( this.getFacilities() );
        clone.setMessageTypes( this.getMessageTypes() );
        return clone;
    }

    // -------------------------------------------------------------------------
    public int hashCode()
    {
        // Example for the reset state: -1 % 999 is -1, so hc is 2, and multiplying by the scalar
        // 1.0 keeps 2. A scalar of 0 zeroes this part, because the double product is truncated to
        // int. Equal fields always give equal hashes, which keeps this consistent with equals.
        int hc = 3 + (int)( this.constantDelay % 999 );
        hc = (int)( hc * this.delayScalar );
        if (this.filterBadMessages)
            hc *= 3;
        if (this.airlines != null)
            hc += Arrays.asList(this.airlines).hashCode();
        if (this.facilities != null)
            hc += Arrays.asList(this.facilities).hashCode();
        if (this.messageTypes != null)
            hc += Arrays.asList(this.messageTypes).hashCode();
        return hc;
    }

    // -------------------------------------------------------------------------
    public boolean equals(Object o)
    {
        // A null argument fails the instanceof test and returns false.
        if (!( o instanceof FIGFileContentFilter ))
            return false;

        FIGFileContentFilter fr = (FIGFileContentFilter)o;
        boolean result = true;
        result = result && this.constantDelay == fr.constantDelay;
        result = result && this.delayScalar == fr.delayScalar;
        result = result && this.filterBadMessages == fr.filterBadMessages;
        // Arrays are compared element by element in order; because the setters sort them, the same
        // values given in any order compare equal.
        result = result && Arrays.equals(this.airlines, fr.airlines);
        result = result && Arrays.equals(this.facilities, fr.facilities);
        result = result && Arrays.equals(this.messageTypes, fr.messageTypes);

        return result;
    }

    // -------------------------------------------------------------------------
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        boolean prevFilterExists = false;

        // Either delay value being 0 is reported as "No Delay". Otherwise, with scalar 2.0 and
        // constant delay 500, this branch writes "Scale delay by: 2.0; Constant delay: 500 ms".
        if (this.delayScalar == 0 || this.constantDelay == 0) {
            buf.append("No Delay");
            prevFilterExists = true;
        }
        else {
            if (this.delayScalar != 1) {
                buf.append( "Scale delay by: " + String.valueOf( this.delayScalar ) );
                prevFilterExists = true;
            }
            if (this.constantDelay > 0) {
                if (prevFilterExists)
                    buf.append("; ");
                buf.append( "Constant delay: " + String.valueOf( this.constantDelay )
                    + " ms");
                prevFilterExists = true;
            }
        }

        if (this.filterBadMessages) {
            if (prevFilterExists)
                buf.append("; ");
            buf.append("Filter Badly Formatted Messages");
            prevFilterExists = true;
        }

        if (this.airlines.length > 0) {
            if (prevFilterExists)
                buf.append("; ");
            buf.append("Allowable Airlines: " + this.airlines[0]);
            for (int i=1; i<this.airlines.length; i++)
                buf.append(", " + this.airlines[i]);
            prevFilterExists = true;
        }

        if (this.facilities.length > 0) {
            if (prevFilterExists)
                buf.append("; ");
            buf.append("Allowable Facilities: " + this.facilities[0]);
            for (int i=1; i<this.facilities.length; i++)
                buf.append(", " + this.facilities[i]);
            prevFilterExists = true;
        }

        if (this.messageTypes.length > 0) {
            if (prevFilterExists)
                buf.append("; ");
            buf.append("Allowable Message Types: " + this.messageTypes[0]);
            for (int i=1; i<this.messageTypes.length; i++)
                buf.append(", " + this.messageTypes[i]);
            prevFilterExists = true;
        }

        // Reached with nothing written only in the state reset leaves (constant delay -1, scalar
        // 1.0, no flag, empty arrays), so a default filter prints "No Filter".
        if (!prevFilterExists)
            buf.append("No Filter");

        return buf.toString();
    }

    // -------------------------------------------------------------------------
    public void resetFilteringConditions()
    {
        // -1 stands for "no constant delay" and 1.0 for an unscaled delay, so neither appears in
        // toString.
        this.constantDelay = -1;
        this.delayScalar = 1.0;
        this.filterBadMessages = false;
        this.airlines = new String[0];
        this.facilities = new String[0];
        this.messageTypes = new String[0];
    }

    // -------------------------------------------------------------------------
    public void setConstantDelay(long constantDelay)
    {
        // If the delay is set to be less than -1, set it to -1
        this.constantDelay = Math.max(-1, constantDelay);
    }

    // -------------------------------------------------------------------------
    public long getConstantDelay()
    {
        return this.constantDelay;
    }

    // -------------------------------------------------------------------------
    public void setDelayScalar(double delayScalar)
    {
        // If the scalar is set to be less than zero, set it to zero
        this.delayScalar = Math.max(0, delayScalar);
    }

    // -------------------------------------------------------------------------
    public double getDelayScalar()
    {
        return this.delayScalar;
    }

    // -------------------------------------------------------------------------
    public void setFilterBadMessages(boolean filterBadMessages)
    {
        this.filterBadMessages = filterBadMessages;
    }

    // -------------------------------------------------------------------------
    public boolean getFilterBadMessages()
    {
        return this.filterBadMessages;
    }

    // -------------------------------------------------------------------------
    public void setAirlines(String[] airlines)
    {
        // Null clears the restriction instead of storing null.
        if (airlines == null) {
            this.airlines = new String[0];
            return;
        }

        // The TreeSet sorts in natural String order and drops duplicates; nulls are skipped, since
        // a TreeSet cannot hold them. Example: {"UA", null, "AA", "UA"} becomes {"AA", "UA"}.
        Set set = new TreeSet();
        for (int i=0; i<airlines.length; i++)
            if (airlines[i] != null)
                set.add(airlines[i]);

        // toArray gives Object[], so each element is cast back into a new String[].
        Object[] arr = set.toArray();
        this.airlines = new String[arr.length];
        for (int i=0; i<arr.length; i++)
            this.airlines[i] = (String)arr[i];
    }

    // -------------------------------------------------------------------------
    public String[] getAirlines()
    {
        // Returns a copy, so callers cannot alter the stored values behind the setter's sorting.
        return this.airlines.clone();
    }

    // -------------------------------------------------------------------------
    public void setFacilities(String[] facilities)
    {
        // Same normalisation as setAirlines: null means empty, and the values are sorted,
        // deduplicated and null-free.
        if (facilities == null) {
            this.facilities = new String[0];
            return;
        }

        Set set = new TreeSet();
        for (int i=0; i<facilities.length; i++)
            if (facilities[i] != null)
                set.add(facilities[i]);

        Object[] arr = set.toArray();
        this.facilities = new String[arr.length];
        for (int i=0; i<arr.length; i++)
            this.facilities[i] = (String)arr[i];
    }

    // -------------------------------------------------------------------------
    public String[] getFacilities()
    {
        return this.facilities.clone();
    }

    // -------------------------------------------------------------------------
    public void setMessageTypes(String[] messageTypes)
    {
        // Same normalisation as setAirlines: null means empty, and the values are sorted,
        // deduplicated and null-free.
        if (messageTypes == null) {
            this.messageTypes = new String[0];
            return;
        }

        Set set = new TreeSet();
        for (int i=0; i<messageTypes.length; i++)
            if (messageTypes[i] != null)
                set.add(messageTypes[i]);

        Object[] arr = set.toArray();
        this.messageTypes = new String[arr.length];
        for (int i=0; i<arr.length; i++)
            this.messageTypes[i] = (String)arr[i];
    }

    // -------------------------------------------------------------------------
    public String[] getMessageTypes()
    {
        return this.messageTypes.clone();
    }

}
