package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;

import javax.xml.namespace.QName;

import org.glassfish.avatar.Options;
import org.glassfish.avatar.archive.Module;
import org.glassfish.avatar.compiler.Definition;
import org.glassfish.avatar.compiler.Property;
import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.util.BundleKeyFactory;
import org.glassfish.avatar.util.GeneratedResourceBundle;
import org.glassfish.avatar.util.Log;
import org.glassfish.avatar.util.ModuleResourceBundle;

/**
 * Generate a resource bundle in the root module which has key/value pairs for the text
 * in the configuration files that should be localized.
 * <br>
 */
public class GenerateResourceBundle extends Transform {

  public static final String BUNDLE_KEY = "generated.bundle";

  public static final String I18N_ATTR = "data-i18n";
  public static final String KEY_ATTR = "data-key";

  private GeneratedResourceBundle bundle;
  private BundleKeyFactory keyFactory;

  /**
   * Load the generated bundle and any files in ModuleResourceBundle.BUNDLE_DIR.
   * Generate a warning if a bundle is older than the default bundle.
   */
  public static List<ModuleResourceBundle> list(State state, Module root) throws Exception {
    List<ModuleResourceBundle> bundles = new ArrayList<ModuleResourceBundle>();

    // The generated bundle must be in there, even if there are no entries
    ModuleResourceBundle defaultBundle = (ModuleResourceBundle) state.getData(BUNDLE_KEY);
    long defaultModTime = defaultBundle.getLastModTime();
    // The default bundle is always first, even when localization is off.
    bundles.add(defaultBundle);

    Options options = state.getOptions();
    if (options.shouldLocalize()) {
      for (String path : root.getPaths(ModuleResourceBundle.BUNDLE_DIR, ModuleResourceBundle.BUNDLE_MATCHER)) {
        ModuleResourceBundle mrb = new ModuleResourceBundle(root, ModuleResourceBundle.BUNDLE_DIR, path);
        bundles.add(mrb);
  
        // This is only a warning; the older bundle is still returned.
        if (mrb.getLastModTime() < defaultModTime) {
          Log.logWarning(path + " is older than " + "locale.properties"
              + " and likely needs updating.");
        }
      }
    }
    return bundles;
  }

  public GenerateResourceBundle() {
    super("generate resource bundle", false);
  }

  @Override
  public void execute(State state) throws Exception {
    if (state.isTarget()) {
      // A bundle is stored in state even when localization is off, so list() always finds one. It
      // is written to disk only when localizing.
      bundle = new GeneratedResourceBundle(state.getModules().getRoot());
      state.addData(BUNDLE_KEY, bundle);
  
      Options options = state.getOptions();
      if (options.shouldLocalize()) {
        keyFactory = BundleKeyFactory.load();
        Tree tree = state.getTree();
  
        Namespace avatarNS = tree.getNamespace("org.glassfish.avatar");
        for (ElementNode node : tree.getRootNodes()) {
          process(tree, avatarNS, node);
        }
        bundle.store();
      }
    }
  }

  private void process(Tree tree, Namespace avatarNS, ElementNode node) throws SourceException {
    // Skip nodes in the avatar namespace
    if (!node.getTargetNamespace().equals(avatarNS)) {

      // If this node is a modeldef or service, don't localize
      // its child nodes because they're plumbing, not UI
      Definition def = definitionFor(node, tree);
      // An element with no resolvable definition is still localized for its text, but its
      // attributes are skipped below.
      if (def == null || (def.getType() != Definition.Type.ModelDef && def.getType() != Definition.Type.Service)) {
        // Only the first child is examined. If it is text, the node's attributes and other
        // children are not processed.
        TextNode textNode = node.hasChildren() ? node.getFirstChild().asTextNode() : null;
        if (textNode != null) {
          // Node has text child but you can prevent localization
          if (!"false".equalsIgnoreCase(node.getAttributeValue(I18N_ATTR))) {
            String value = textNode.getValue();
            String key = keyFactory.keyFor(node, KEY_ATTR, null, value);
            bundle.add(key, value);
            textNode.setBundleKey(key);
          }
        } else {
          // No explicit text child, but the bundle may
          // already hold text for this node's key
          if (!node.hasChildren()) {
            // There is no text to offer, so the key must come from the node itself. A null key
            // skips the lookup.
            String key = keyFactory.keyFor(node, KEY_ATTR, null, null);
            try {
              String value = key == null ? null : bundle.getString(key);
              if (value != null) {
                textNode = new TextNode(node.getSource(), value);
                textNode.setBundleKey(key);
                node.addChild(textNode);
              }
            } catch (MissingResourceException e) {
              // No value in the bundles - that's ok
            }
          }

          // If the attributes of this node have localized values,
          // store them in the bundle and mark the attribute so we
          // know not to localize it further
          if (def != null) {
            Map<QName,String> attrs = node.getAttributes();
            for (QName attribute : attrs.keySet()) {
              String attrName = attribute.getLocalPart();
              Property prop = def.getProperty(attrName);
              if (prop != null && prop.isI18n()) {
                // Each attribute gets its own key attribute; "title" uses "data-key-title".
                String keyAttr = KEY_ATTR + "-" + attrName;
                String value = attrs.get(attribute);
                String key = keyFactory.keyFor(node, keyAttr, attrName, value);
                bundle.add(key, value);
                node.setAttributeBundleKey(attribute, key);
              }
            }
          }
          
          // Process any child nodes
          for (Node childNode : node.getChildren()) {
            // Text and other non-element children are not descended into.
            ElementNode child = childNode.asElementNode();
            if (child != null) {
              process(tree, avatarNS, child);
            }
          }
        }
      }
    }
  }

  private Definition definitionFor(ElementNode node, Tree tree) {
    try {
      return tree.getDefinition(node);
    } catch (SourceException e) {
      // Lookup failures count as "no definition" rather than aborting the pass.
      return null;
    }
  }

}
