/*
 * Builds a synthetic frame whose class is "_COROUTINE." plus a name and whose method is "_",
 * borrowing file and line from the throwable's top frame.
 */
package trace;

public final class CoroutineStackFrames {
    public static final String coroutineTag = "_COROUTINE";

    public static final StackTraceElement frameFor(Throwable throwable, String className) {
        return createFrame(throwable, className);
    }

    public static final StackTraceElement createFrame(Throwable throwable, String className) {
        // Index 0 is the innermost frame; an empty stack trace throws here.
        StackTraceElement element = throwable.getStackTrace()[0];
        return new StackTraceElement(coroutineTag + "." + className, "_", element.getFileName(), element.getLineNumber());
    }

    public static final String getCoroutineTag() {
        return coroutineTag;
    }
}
