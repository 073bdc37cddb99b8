package org.glassfish.avatar.spi.impl;

import com.vaadin.sass.internal.ScssStylesheet;
import com.vaadin.sass.internal.handler.SCSSDocumentHandlerImpl;
import com.vaadin.sass.internal.handler.SCSSErrorHandler;
import com.vaadin.sass.internal.resolver.AbstractResolver;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.spi.SASSProcessor;
import org.glassfish.avatar.spi.SASSProcessorException;
import org.glassfish.avatar.util.Matcher;
import org.w3c.css.sac.InputSource;

/**
 * SASSProcessor backed by the pure Java vaadin-sass-compiler, named by SASSProcessorExtension's
 * CLASS_NAME. Each .scss source under a writable module's css/ is compiled to the .css beside it
 * when that is missing or older. Files whose name starts with '_' are partials, only imported.
 */
public class SASSJavaProcessor implements SASSProcessor {

    private static final String SCSS = ".scss";

    private static final String CSS = ".css";

    private static final Matcher<String> SCSS_FILES = new Matcher<String>() {
        @Override
        public boolean matches(String target) {
            return target.endsWith(SCSS) && !target.substring(target.lastIndexOf('/') + 1).startsWith("_");
        }
    };

    /**
     * The caller holds the set's lock, so no lock is taken here.
     */
    @Override
    public void process(ModuleSet viewModules, Options options) throws SASSProcessorException {
        for (Module module : viewModules) {
            if (module.isWritable()) {
                for (String path : module.getPaths(Module.Directory.Css, SCSS_FILES)) {
                    String cssPath = path.substring(0, path.length() - SCSS.length()) + CSS;
                    if (!module.contains(Module.Directory.Css, cssPath)
                            || module.getLastModifiedTime(Module.Directory.Css, cssPath)
                                < module.getLastModifiedTime(Module.Directory.Css, path)) {
                        compile(module, path, cssPath);
                    }
                }
            }
        }
    }

    private static void compile(final Module module, String path, String cssPath) {
        // Sources and imports are read from the module's css/ through a parent sheet whose
        // resolver the compiled sheet inherits. "./" keeps every sheet's directory non-null.
        ScssStylesheet parent = new ScssStylesheet();
        parent.setFile(new File("./" + SCSS));
        parent.setCharset("UTF-8");
        parent.addResolver(new AbstractResolver() {
            @Override
            protected InputSource resolveNormalized(String identifier) {
                String p = identifier + SCSS;
                if (!module.contains(Module.Directory.Css, p)) {
                    return null;
                }
                InputSource source = new InputSource();
                source.setByteStream(module.getInputStream(Module.Directory.Css, p));
                source.setURI("./" + p);
                return source;
            }
        });
        SCSSErrorHandler errors = new SCSSErrorHandler();
        try {
            ScssStylesheet scss = ScssStylesheet.get(path, parent, new SCSSDocumentHandlerImpl(), errors);
            if (scss == null) {
                throw new SASSProcessorException("Not found: " + path + " in " + module);
            }
            scss.compile();
            if (errors.isErrorsDetected()) {
                throw new SASSProcessorException("Errors in " + path + " of " + module);
            }
            try (Writer out = new OutputStreamWriter(
                    module.getOutputStream(Module.Directory.Css, cssPath), "UTF-8")) {
                scss.write(out);
            }
        } catch (SASSProcessorException e) {
            throw e;
        } catch (Exception e) {
            throw new SASSProcessorException(path + " of " + module, e);
        }
    }
}
