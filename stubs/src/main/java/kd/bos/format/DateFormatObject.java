// Stand-in for the host platform (kd.bos): a user's date format.
package kd.bos.format;

public class DateFormatObject {

    private final String dateFormat;

    public DateFormatObject(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getDateFormat() {
        return dateFormat;
    }
}
