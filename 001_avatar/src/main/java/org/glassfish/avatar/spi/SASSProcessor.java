/*
 * Declares SASS processing over a set of modules with compiler options; the shared instance comes
 * from the default extension factory when the interface is loaded.
 */
package org.glassfish.avatar.spi;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.spi.impl.SASSProcessorExtension;
import org.glassfish.avatar.util.ExtensionFactory;

public interface SASSProcessor {
    
    SASSProcessor SASS_PROCESSOR = ExtensionFactory.defaultExtensionFactory(). 
            newInstance(new SASSProcessorExtension());
    
    void process(ModuleSet modules, Options options) throws SASSProcessorException;
}
