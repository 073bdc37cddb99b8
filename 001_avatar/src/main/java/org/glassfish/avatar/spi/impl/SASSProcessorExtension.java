/*
 * Supplies the SASSProcessor that processes the view module set with the given options. The
 * constructor passes the Extension base a descriptor of the sass-java jar (prefix, file name and
 * download location), the SASSProcessor interface, the SASSJavaProcessor class name and a true
 * flag. newDefaultInstance returns NoOpSASSProcessor, whose process method returns without reading
 * or changing its arguments.
 */
package org.glassfish.avatar.spi.impl;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.spi.SASSProcessor;
import org.glassfish.avatar.spi.SASSProcessorException;
import org.glassfish.avatar.util.Extension;

public class SASSProcessorExtension extends Extension<SASSProcessor> {

	public static final String VERSION = "3.2.7.2";
	
	private static final String CLASS_NAME = "org.glassfish.avatar.spi.impl.SASSJavaProcessor";
	private static final String JAR_NAME_PREFIX = "sass-java-";
	private static final String JAR_NAME = JAR_NAME_PREFIX + VERSION + ".jar";
	private static final String BASE_URL = "https://sass-java.googlecode.com/svn/repo/com/sass-lang/sass-java/";
	private static final String JAR_URL = BASE_URL + VERSION 
			+ "/sass-java-" + VERSION + ".jar";

	public SASSProcessorExtension() {
		super(new Artifact(JAR_NAME_PREFIX, JAR_NAME, JAR_URL), SASSProcessor.class, CLASS_NAME, true);
	}
	
	@Override
	public SASSProcessor newDefaultInstance() {
		return new NoOpSASSProcessor();
	}

	@Override
	protected void initialize(SASSProcessor extension) {
	}
	
	public static class NoOpSASSProcessor implements SASSProcessor {

		@Override
		public void process(ModuleSet viewModules, Options options)
				throws SASSProcessorException {
			
		}
	}

}
