// Stand-in for the host platform (kd.bos): resource texts; gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDStringExt(String text, String resourceId, String systemType, Object... args) {
        return loadKDString(text, resourceId, systemType, args);
    }
}
