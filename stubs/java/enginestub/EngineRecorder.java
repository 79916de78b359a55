// Part of the engine stand-in (stubs/engine): every native method the Java code declares hands its
// call here, and the calls are kept in order for tests and the launcher to read.
package enginestub;

import java.util.ArrayList;
import java.util.List;

public class EngineRecorder {
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) text.append(", ");
                text.append(args[i] instanceof byte[] ? "byte[" + ((byte[]) args[i]).length + "]" : String.valueOf(args[i]));
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    /** Called by libgame.so with "Class.method" and the boxed arguments. */
    public static synchronized void record(String name, Object[] args) {
        sCalls.add(new Call(name, args));
        EngineRecorder.class.notifyAll();
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(sCalls);
    }

    public static synchronized void clear() {
        sCalls.clear();
    }
}
