package fig.io;

/**
 *  NASField provides the information necessary to identify individual fields
 *  in the NAS field set.
 *
 * @see fig.io.ASDIMessage
 */
class NASField {



  /**
   * The number of known NAS message fields
   */
  final static int NUMBER_OF_FIELDS = 29;


  /*
   *  NAS message field prototypes
   */
  final static NASField FIELD_1 = new NASField(1, "MessageType");
  final static NASField FIELD_2 = new NASField(2, "FlightId");
  final static NASField FIELD_3 = new NASField(3, "AircraftData");
  /**
   * An empty description marks a field with no name here. toString then shows it as "Field #4 ()".
   */
  final static NASField FIELD_4 = new NASField(4, "");
  final static NASField FIELD_5 = new NASField(5, "Speed");
  final static NASField FIELD_6 = new NASField(6, "CoordinationFix");
  final static NASField FIELD_7 = new NASField(7, "CoordinationTime");
  final static NASField FIELD_8 = new NASField(8, "AssignedAltitude");
  final static NASField FIELD_9 = new NASField(9, "RequestedAltitude");
  final static NASField FIELD_10 = new NASField(10, "RouteData");
  final static NASField FIELD_11 = new NASField(11, "Remarks");
  final static NASField FIELD_12 = new NASField(12, "FieldReference");
  final static NASField FIELD_13 = new NASField(13, "");
  final static NASField FIELD_14 = new NASField(14, "");
  final static NASField FIELD_15 = new NASField(15, "");
  final static NASField FIELD_16 = new NASField(16, "");
  final static NASField FIELD_17 = new NASField(17, "AmendmentData");
  final static NASField FIELD_18 = new NASField(18, "");
  final static NASField FIELD_19 = new NASField(19, "");
  final static NASField FIELD_20 = new NASField(20, "");
  final static NASField FIELD_21 = new NASField(21, "");
  final static NASField FIELD_22 = new NASField(22, "");
  final static NASField FIELD_23 = new NASField(23, "TrackPosition");
  final static NASField FIELD_24 = new NASField(24, "");
  final static NASField FIELD_25 = new NASField(25, "");
  final static NASField FIELD_26 = new NASField(26, "Departure");
  final static NASField FIELD_27 = new NASField(27, "Destination");
  final static NASField FIELD_28 = new NASField(28, "ArivalTime");
  final static NASField FIELD_29 = new NASField(29, "");


  /**
   * Instance Fields
   */
  private int number;
  private String description;


  /**
   * Used internally to initialize the static NASField prototypes
   *
   * @param number the field number
   * @param description  the field description
   */
  private NASField(int number, String description) {
    // Private, so the only instances are the constants above, numbered 1 through NUMBER_OF_FIELDS.
    this.number = number;
    this.description = description;
  }


  /**
   * Returns the number of the current field
   *
   * @return  the field number
   */
  int getNumber() {
    return number;
  }


  /**
   * Returns the descriptions of the current field
   *
   * @return  the field description
   */
  String getDescription() {
    return description;
  }


  /*
   *  Methods implementing the Object interface
   */


  /**
   * Returns the hashcode for this object
   *
   * @return  the hashcode for this object
   */
  public int hashCode() {
    // Consistent with equals: only the number matters, and the description is ignored.
    return number;
  }


  /**
   * Returns whether two objects are equivalent to one another
   *
   * @param obj2  the object to compare this object to
   */
  public boolean equals(Object obj2) {

    if (!(obj2 instanceof NASField)) {
      return false;
    }
    NASField parameterObject = (NASField) obj2;
    return (number == parameterObject.number);
  }


  /**
   * Returns the string representation for this object
   *
   * @return  the string representation for this object
   */
  public String toString() {
    return "Field #" + number + " (" + description + ")";
  }

}
