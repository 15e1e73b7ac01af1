/*
 * Declares a message type with three int bit-field words, nine boolean flags, three int values and
 * an unknown-fields holder, plus one shared default instance. K maps an integer selector to a
 * fixed byte, a descriptor built from the default instance, a new Message, a new bwt, the default
 * instance, or null.
 */
package unnamed;

public final class Message extends wpo implements nro {
    private static final Message defaultInstance;
    private int bitField0_;
    private int bitField1_;
    private int bitField2_;

    private boolean flagA_;
    private boolean flagB_;
    private boolean flagC_;
    private boolean flagD_;

    private int valueA_;
    private int valueB_;

    private boolean flagE_;
    private boolean flagF_;
    private boolean flagG_;
    private boolean flagH_;

    private int valueC_;

    private boolean flagI_;

    private cqo unknownFields = wpo.v();

    public static Message getDefaultInstance() {
        return defaultInstance;
    }
 @Override
     public final Object K(int method, Object arg0, Object arg1) {
        // The selector is shifted down by one, so 1 reaches case 0; 2 and any unlisted value
        // return null.
        switch(method - 1) {
        case 0:
           return (byte) 1;
        case 1:
        default:
           return null;
        case 2:
           // The entry order, including gwt.a at index 3 and kwt.a at index 11, is passed
           // unchanged to wpo.D.
           Object[] info = new Object[]{"", "", "", gwt.a, "", "", "", "", "", "", "", kwt.a, "", "", "", "", "", ""};
           return wpo.D(defaultInstance, "", info);
        case 3:
           return new Message();
        case 4:
           return new bwt(null);
        case 5:
           return defaultInstance;
        }
 }

    static {
       defaultInstance = new Message();
       // The instance is created first so wpo.G registers a non-null value.
       wpo.G(Message.class, defaultInstance);
    }
}
