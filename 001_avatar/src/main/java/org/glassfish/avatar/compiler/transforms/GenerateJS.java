/*
 * Writes compiled javascript once per resource bundle: for each bundle, it writes one
 * locale-suffixed file per module that has sources into the root module's binary directory, then
 * writes the core module's file. Subclasses supply the actual writer through the abstract
 * generateModule and decide what record keeps. A file is rewritten only when it is missing, older
 * than the state's base time, or older than one of its sources, and the core is also rewritten
 * whenever a module file was. The bundle, debug and indent fields are shared state that subclass
 * code reads while generating.
 */
package org.glassfish.avatar.compiler.transforms;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleFile;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.ModuleResourceBundle;
import org.glassfish.avatar.util.StringUtil;

/**
 * Compile javascript files and update the data model to track which files have
 * been generated.
 */
public abstract class GenerateJS extends Transform {

  /** The key used in the data model to flag generated core javascript */
  public static String GENERATED_CORE_JS_KEY = "generated.core.js";
  /** The key used in the data model to flag generated application content */
  public static String GENERATED_JS_KEY = "generated.js";
  /** The key used in the data model to store required modules */
  public static String REQUIRED_MODULES_KEY = "required.modules";
  /** The key used in the data model to store required plugins */
  public static String REQUIRED_PLUGINS_KEY = "required.plugins";
  
  /**
   * Every output path is both written into and timestamped against this directory of the root
   * module.
   */
  protected static Module.Directory DST_DIR = Module.Directory.Binary;

  /** The current indent level */
  protected int indent = 4;
  protected Set<Definition> definitionsInUse;
  protected boolean debug;
  /**
   * Assigned at the start of each bundle pass in execute; getPathFor reads its locale, so it must
   * be set before any path is computed.
   */
  protected ModuleResourceBundle bundle;

  public GenerateJS(String name) {
    super(name, true);
  }

  @Override
  public void execute(State state) throws Exception {
    if (state.isTarget()) {
      debug = state.getOptions().isDebug();
      boolean didGenerate = false;
      // Reads the per-module source lists stored under this key earlier in the build; the map must
      // exist and hold an entry for every module, since isEmpty is called on each lookup.
      @SuppressWarnings("unchecked")
      Map<String, List<ModuleFile>> moduleSources = (Map<String, List<ModuleFile>>) state
          .getData("module.source.files");

      ModuleSet modules = state.getModules();
      Module dstModule = modules.getRoot();
      // One pass per bundle: the generated default bundle first, then any locale bundles, so each
      // module yields one file per locale.
      for (ModuleResourceBundle mrb : GenerateResourceBundle.list(state, dstModule)) {
        this.bundle = mrb;
        for (Module srcModule : modules) {
          List<ModuleFile> sources = moduleSources.get(srcModule.getName());
          // A module with an empty source list produces no file and is not recorded.
          if (!sources.isEmpty()) {
            String dstPath = getPathFor(srcModule);
            if (shouldUpdate(dstModule, sources, dstPath, state)) {
              generateModule(state, srcModule, dstModule, dstPath);
              didGenerate = true;
              state.addData(GENERATED_JS_KEY, true);
              record(state, dstModule, dstPath);
              if (Log.willLogFine()) {
                Log.logFine("Generated " + dstPath);
              }
            } else {
              // Current outputs are recorded too, so subclasses see every output path whether or
              // not it was rewritten.
              record(state, dstModule, dstPath);
              if (Log.willLogFine()) {
                Log.logFine(dstPath + " is current");
              }
            }
          }
        }
  
        // didGenerate is declared outside the bundle loop, so once any module file has been
        // rewritten, the core is regenerated for this bundle and every later one.
        generateCore(state, moduleSources, didGenerate);
      }
    }
  }

  /**
   * For any module other than core, "com.example.foo" ==> "com/example/foo_cs.js"
   */
  protected String getPathFor(Module module) {
    // Example: module a.b.c with a bundle locale whose tag is fr gives a/b/c_fr.js; with a null
    // locale it gives a/b/c.js; a one-segment name x with fr gives x_fr.js.
    String suffix = "";
    Locale locale = bundle.getLocale();
    if (locale != null) {
      suffix = "_" + locale.toLanguageTag();
    }
    String moduleName = module.getName();
    String moduleDir = moduleName.replace('.', '/');
    int lastSlash = moduleDir.lastIndexOf('/');
    String result;
    if (lastSlash > 0) {
      String fileName = moduleDir.substring(lastSlash + 1);
      String dstDir = moduleDir.substring(0, lastSlash);
      result = dstDir + "/" + fileName + suffix + ".js";
    } else {
      result = moduleDir + suffix + ".js";
    }
    return result;
  }

  /**
   * Called once per output path per bundle, after the file has been either generated or found
   * current.
   */
  protected abstract void record(State state, Module module, String path);

  private void generateCore(State state, Map<String, List<ModuleFile>> moduleSources,
      boolean generatedAppContent) throws Exception {
    String coreName = "org.glassfish.avatar";
    ModuleSet modules = state.getModules();
    Module root = modules.getRoot();
    Module core = modules.find(coreName);
    List<ModuleFile> sources = moduleSources.get(coreName);

    // If the generated content changed, generate the core
    // If any of the core javascript files changed, generate the core
    String dstPath = getPathFor(core);
    // The core is regenerated when a module file changed, even if the core sources did not.
    if (generatedAppContent || shouldUpdate(root, sources, dstPath, state)) {
      try (OutputStream os = root.getOutputStream(DST_DIR, dstPath);) {
        generateModule(state, core, os);
      }
      state.addData(GENERATED_CORE_JS_KEY, true);
      record(state, root, dstPath);
      if (Log.willLogFine()) {
        Log.logFine("Generated " + dstPath);
      }
    } else {
      record(state, root, dstPath);
      if (Log.willLogFine()) {
        Log.logFine(dstPath + " is current");
      }
    }
  }

  private static boolean shouldUpdate(Module dstModule, List<ModuleFile> sources, 
      String dstPath, State state) throws IOException {
    // A value of -1 means the output file does not exist.
    long dstMod = dstModule.getLastModifiedTime(DST_DIR, dstPath);
    if (dstMod == -1) {
      return true; // output doesn't exist yet
    }

    // the base state changed since the output was written
    if (state.getBaseLastModifiedTime() > dstMod) {
      return true;
    }

    // Only a source strictly newer than the output forces regeneration; an equal timestamp counts
    // as current.
    for (ModuleFile srcFile : sources) {
      if (srcFile.getLastModifiedTime() > dstMod) {
        return true;
      }
    }

    return false;
  }

  private void generateModule(State state, Module srcModule, Module dstModule, String dstPath)
      throws Exception {
    // try-with-resources closes the stream even when the subclass generation throws.
    try (OutputStream moduleOS = dstModule.getOutputStream(DST_DIR, dstPath);) {
      generateModule(state, srcModule, moduleOS);
    }
  }

  protected abstract void generateModule(State state, Module module, OutputStream moduleOS)
      throws Exception;

  protected void generateNodeComment(State state, Node node, Definition nodeDef,
      OutputStreamWriter osw) throws Exception {
    // indent() begins with a newline, so each part starts on a fresh indented line: first the
    // node's source, then its XML with line spacing stripped.
    osw.append(indent()).append("// ").append(node.getSource().toString());
    osw.append(indent()).append("// ").append(StringUtil.stripLineSpace(node.toXmlString()));
  }

  /**
   * Adds a signed amount to the indent and clamps it to at least 4; for example, from 6,
   * indent(-4) gives 4, and indent(-8) also gives 4.
   */
  protected void indent(int numSpaces) {
    indent += numSpaces;
    if (indent < 4) {
      indent = 4;
    }
  }

  protected String indent() {
    // Right-justifies an empty string to the current width: with indent 4, the pattern %1$4s
    // yields four spaces after the newline.
    return "\n" + String.format("%1$" + indent + "s", "");
  }

}
