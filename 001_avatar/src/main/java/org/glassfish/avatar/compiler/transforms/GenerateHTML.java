package org.glassfish.avatar.compiler.transforms;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.glassfish.avatar.Constants;
import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.archive.ModuleSet;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.compiler.html.HTMLTemplate;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.Matcher;

/**
 * Generate the html file(s) from the configuration files. There may be
 * more than one html file because views other than the main view can
 * ask for their own html file.<br>
 * <br>
 * First determine if the HTML generated last time is current; if it is,
 * skip it. Otherwise, generate the HTML and store it in the root module.
 * <br>
 */
public class GenerateHTML extends Transform {

  /** The key used in the data model to flag generated html */
  public static final String GENERATED_HTML_KEY = "generated.html";

  /**
   * The page template is read from the core module's source directory. Generated pages go to the
   * root module's root directory.
   */
  private static final Module.Directory SRC_DIR = Module.Directory.Source;
  private static final Module.Directory DST_DIR = Module.Directory.Root;

  private static final Matcher<String> CSS_FILES = new Matcher<String>() {
    @Override
    public boolean matches(String target) {
      return target.endsWith(".css");
    }
  };

  public GenerateHTML() {
    super("generate html", true);
  }

  @Override
  public void execute(State state) throws Exception {
    // This runs once per locale, and hasMain is reset for each one, so every locale must find
    // exactly one main view.
    if (state.isTarget()) {
      for (Locale locale : state.getLocales()) {
        ModuleSet set = state.getModules();
        Module dstModule = set.getRoot();
        Module coreModule = set.find("org.glassfish.avatar");
  
        Tree tree = state.getTree();
        boolean hasMain = false;
        for (ElementNode view : tree.getRootNodes()) {
          if (view.getName().equals(Constants.VIEW)) {
            boolean isMain = "true".equalsIgnoreCase(view
                .getAttributeValue(Constants.MAIN.getLocalPart()));
            if (isMain) {
              // A second view marked main fails the build.
              if (hasMain) {
                throw new RuntimeException("More than one view marked as main");
              }
              hasMain = true;
            }
  
            // Only the main view and views with createHtml="true" (in any case) get a page. The
            // main view is always index.html; the others use their id key plus ".html".
            if (isMain || "true".equalsIgnoreCase(view.getAttributeValue("createHtml"))) {
              Options options = state.getOptions();
              String fileName = "index.html";
              if (!isMain) {
                fileName = (view.getId().getKey() + ".html");
              }
              String localizedFileName = state.getFileName(locale, fileName);
              HTMLTemplate template = HTMLTemplate.load(options);
              String templateFile = template.getFileName();

              // If the template or the source has changed, regenerate
              if (shouldUpdate(coreModule, SRC_DIR, templateFile, dstModule, DST_DIR, localizedFileName,
                  state)) {
                Module viewModule = findViewModule(set, view);
                generateView(template, state, coreModule, viewModule, dstModule, view,
                    localizedFileName);
              } else if (Log.willLogFinest()) {
                Log.logFinest("HTML is current");
              }
            }
          }
        }
  
        // This is checked after the loop, so pages for createHtml views may already be written
        // when it fails.
        if (!hasMain) {
          throw new RuntimeException("Unable to find main view of application");
        }
      }
    }
  }

  private Module findViewModule(ModuleSet modules, ElementNode view) {
    String moduleName = view.getTargetNamespace().getName();
    Module viewModule = modules.find(moduleName);
    if (viewModule == null) {
      // A view whose namespace names no module aborts the build with an Error rather than an
      // Exception.
      throw new Error("Cannot find module '" + moduleName + "'");
    }
    return viewModule;
  }

  private void generateView(HTMLTemplate template, State state, Module coreModule,
      Module viewModule, Module dstModule, ElementNode view, String fileName) throws Exception {
    Options options = state.getOptions();
    String html = template.generate(coreModule, viewModule, options, view);
    // The stream is closed before the theme check, so the page stays written even if that check
    // throws.
    try (OutputStream out = dstModule.getOutputStream(DST_DIR, fileName)) {
      out.write(html.getBytes(StandardCharsets.UTF_8));
    }

    // Verify the path of the theme file in offline mode
    if (options.isOffline()) {
      // The option name is built from the widgetLib value: widgetLib "x" reads "xThemeDir". The
      // local prefix is stripped so the rest resolves under the root module's directory.
      String themeDir = options.get(options.get("widgetLib") + "ThemeDir");
      String path = HTMLTemplate.stripPrefix(themeDir, HTMLTemplate.getLocalPrefix(options));
      File file = new File(dstModule.getURI().getPath(), path);
      if (!file.exists()) {
        throw new Exception("Theme file not found : " + file);
      }
    }
    
    // This is set only when a page is actually written; skipped pages leave the flag as it was.
    state.addData(GENERATED_HTML_KEY, true);
    if (Log.willLogFinest()) {
      Log.logFinest("Generated HTML:\n" + html);
    }
  }

}
