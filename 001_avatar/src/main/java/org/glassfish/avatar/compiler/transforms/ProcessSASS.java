/*
 * Runs the shared SASS processor over the archive's view modules, but only for a target state that
 * is not a service and only when the "sass" option is true. The option defaults to false, so SASS
 * processing stays off unless it is enabled.
 */
package org.glassfish.avatar.compiler.transforms;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.spi.SASSProcessor;

public class ProcessSASS extends Transform {
    
    private static final String SASS_KEY = "sass";
    
    public ProcessSASS() {
        
        super("process SASS", true);
    }

    @Override
    public void execute(State state) throws Exception {
        
        if(!state.isService()) {
            
            Options options = state.getOptions();

            if (state.isTarget() && options.getBoolean(SASS_KEY, false)) {
                
                ModuleSet viewModules = state.getModules().getArchive().getViewModules();              
                SASSProcessor.SASS_PROCESSOR.process(viewModules, options);
            }
        }
    }
}
