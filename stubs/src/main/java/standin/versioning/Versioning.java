package standin.versioning;

import com.zoho.versioning.Component;

/**
 * Stand-in for the versioning host, the maker's program (which no registry serves) that asks a
 * product's versioning component how two versions stand: it prints the component's installed
 * version, how the two given versions compare, and the patch type of the second against the
 * installed one.
 *
 * Start: java -Dserver.home=HOME standin.versioning.Versioning COMPONENT_CLASS VERSION1 VERSION2
 */
public final class Versioning {

    private Versioning() {
    }

    public static void main(String[] args) throws Exception {
        Component component = (Component) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        System.out.println(component.name() + " installed version: " + component.version());
        System.out.println("compare(" + args[1] + ", " + args[2] + ") = " + component.compare(args[1], args[2]));
        System.out.println("patch type of " + args[2] + ": " + component.getPatchType(args[2]));
    }
}
