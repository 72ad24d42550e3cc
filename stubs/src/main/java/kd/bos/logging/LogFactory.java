// Stand-in for the host platform (kd.bos): loggers that write to standard error.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        final String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                for (Object arg : args) {
                    message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                }
                System.err.println("INFO " + name + ": " + message);
            }

            @Override
            public void error(String message, Throwable throwable) {
                // Only the throwable's toString is printed, so the stack trace that a platform log
                // would record is lost.
                System.err.println("ERROR " + name + ": " + message + ": " + throwable);
            }
        };
    }
}
