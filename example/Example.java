import com.raldevik.modman.IModmanBackplane;
import com.raldevik.modman.ModmanModule;
import com.raldevik.modman.SimpleModmanBackplane;

import java.util.Iterator;

/**
 * A host application's part: the modules that META-INF/services/com.raldevik.modules.xml names,
 * and a main that starts them.
 */
public class Example {
    /** A module that prints a line when the backplane reaches it. */
    public abstract static class PrintingModule implements ModmanModule {
        public void initialize(IModmanBackplane backplane) {
            System.out.println(getClass().getSimpleName() + ": initialize");
        }

        public void initializationComplete(IModmanBackplane backplane) {
            System.out.println(getClass().getSimpleName() + ": initializationComplete");
        }

        public void destroy(IModmanBackplane backplane) {
        }
    }

    public static class Store extends PrintingModule {
    }

    public static class Web extends PrintingModule {
    }

    public static void main(String[] args) {
        SimpleModmanBackplane backplane = new SimpleModmanBackplane(Example.class).initialize();
        for (Iterator iter = backplane.getModules().iterator(); iter.hasNext();) {
            System.out.println("started " + iter.next().getClass().getName());
        }
    }
}
