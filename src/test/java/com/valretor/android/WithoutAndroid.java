package com.valretor.android;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs the class as plain JUnit with HtmlUnit loaded apart from the Android classes that the
 * build puts on the test class path for Robolectric: HtmlUnit's JavaScript engine, finding
 * android.os.Build, takes the JVM for a device and fails on its native calls, and the old
 * org.apache.http classes there hide the HttpClient that HtmlUnit needs. The test's base PageTest,
 * which uses HtmlUnit too, is loaded the same way.
 */
public class WithoutAndroid extends BlockJUnit4ClassRunner {
	public WithoutAndroid(Class<?> test) throws InitializationError, ClassNotFoundException {
		super(Class.forName(test.getName(), true, new ClassLoader(test.getClassLoader()) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("android.")) {
					throw new ClassNotFoundException(name);
				}
				if (!name.startsWith("org.htmlunit.") && !name.startsWith("org.apache.http.")
						&& !name.startsWith(test.getName()) && !name.startsWith(test.getPackageName() + ".PageTest")) {
					return super.loadClass(name, resolve);
				}
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded != null) {
						return loaded;
					}
					try {
						for (URL url : Collections.list(getParent().getResources(name.replace('.', '/') + ".class"))) {
							if (!url.getPath().contains("/android-all")) {
								try (InputStream in = url.openStream()) {
									byte[] code = in.readAllBytes();
									return defineClass(name, code, 0, code.length);
								}
							}
						}
					} catch (IOException e) {
						throw new ClassNotFoundException(name, e);
					}
					throw new ClassNotFoundException(name);
				}
			}
		}));
	}
}
