package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs a test class on MicroEmulator's headless device (no window, record stores in memory),
 * loaded with the game through the emulator's MIDlet class loader, as the emulator runs the game.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
	private static MIDletClassLoader loader;

	public EmulatorRunner(Class<?> testClass) throws InitializationError {
		super(load(testClass));
	}

	private static synchronized Class<?> load(Class<?> testClass) throws InitializationError {
		try {
			if (loader == null) {
				Headless headless = new Headless();
				Field field = Headless.class.getDeclaredField("emulator");
				field.setAccessible(true);
				Common emulator = (Common) field.get(headless);
				emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory")),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
				MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
				config.addAppClassPath(new File("target/classes").getAbsolutePath());
				config.addAppClassPath(new File("target/test-classes").getAbsolutePath());
				loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
					// JUnit and the emulator stay with the runner's loader, so the runner knows its
					// annotations and the game meets the emulator that the device set up.
					public boolean classLoadByParent(String name) {
						return name.startsWith("org.junit.") || name.startsWith("org.hamcrest.")
							|| name.startsWith("org.microemu.") || name.startsWith("jdk.") || super.classLoadByParent(name);
					}
				};
				loader.configure(config, true);
				MIDletResourceLoader.classLoader = loader;
			}
			return loader.loadClass(testClass.getName());
		} catch (Exception e) {
			throw new InitializationError(e);
		}
	}
}
