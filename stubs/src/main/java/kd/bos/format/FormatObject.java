// Stand-in for the host platform (kd.bos): a user's formats.
package kd.bos.format;

public class FormatObject {

    private final DateFormatObject dateFormat;

    public FormatObject(DateFormatObject dateFormat) {
        this.dateFormat = dateFormat;
    }

    public DateFormatObject getDateFormat() {
        return dateFormat;
    }
}
