import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as the host runs the app: in the headless emulator, started once, with the
 * test and the app's classes loaded through a MIDletClassLoader, which sends their resource
 * lookups to the emulator.
 */
public final class EmulatorRunner extends BlockJUnit4ClassRunner
{
   private static MIDletClassLoader loader;

   public EmulatorRunner(Class testClass) throws Exception {
      super(load(testClass));
   }

   private static synchronized Class load(Class testClass) throws Exception {
      if(loader == null) {
         Headless.main(new String[0]);
         loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
               // jdk. too: reflection's generated accessors reach jdk.internal classes through it.
               return name.startsWith("org.junit.") || name.startsWith("org.microemu.") || name.startsWith("jdk.") || super.classLoadByParent(name);
            }
         };
         MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
         config.setDelegationType("delegating");
         config.addAppClassPath("target/classes");
         config.addAppClassPath("target/test-classes");
         loader.configure(config, true);
         MIDletResourceLoader.classLoader = loader;
      }
      return loader.loadClass(testClass.getName());
   }
}
