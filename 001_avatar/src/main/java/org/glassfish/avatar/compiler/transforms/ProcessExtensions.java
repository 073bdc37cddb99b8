package org.glassfish.avatar.compiler.transforms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import org.glassfish.avatar.compiler.State;
import org.glassfish.avatar.compiler.Transform;
import org.glassfish.avatar.tree.ElementNode;
import org.glassfish.avatar.tree.Identifier;
import org.glassfish.avatar.tree.Namespace;
import org.glassfish.avatar.tree.Node;
import org.glassfish.avatar.tree.NodeCloner;
import org.glassfish.avatar.tree.SourceException;
import org.glassfish.avatar.tree.TextNode;
import org.glassfish.avatar.tree.Tree;
import org.glassfish.avatar.tree.Visitor;

/**
 * This transform processes all of the extensions in a DD and constructs the
 * resulting DD, which will have no extension nodes in it and instead will have
 * extension points and extensions merged in the proper order.
 */
public class ProcessExtensions extends Transform
{
	/**
	 * Extension element names; matched as QNames in the avatar namespace (lines 40-44), so a
	 * same-named element in another namespace is treated as a normal node.
	 */
	private static final String EXTENSION = "extension";
	private static final String INSERT_CONTENT = "insertContent";
	private static final String MERGE_CONTENT = "mergeContent";
	private static final String REPLACE_CONTENT = "replaceContent";
	private static final String REMOVE_CONTENT = "removeContent";
	
	private static final QName EXTENSION_QN = new QName("http://www.glassfish.org/avatar", EXTENSION);
	private static final QName INSERT_CONTENT_QN = new QName("http://www.glassfish.org/avatar", INSERT_CONTENT);
	private static final QName MERGE_CONTENT_QN = new QName("http://www.glassfish.org/avatar", MERGE_CONTENT);
	private static final QName REPLACE_CONTENT_QN = new QName("http://www.glassfish.org/avatar", REPLACE_CONTENT);
	private static final QName REMOVE_CONTENT_QN = new QName("http://www.glassfish.org/avatar", REMOVE_CONTENT);
	
	private static final String DEPENDS = "depends";
	private static final String SELECT = "select";
	private static final String LOCATION = "location";
	private static final String FIRST = "first";
	private static final String LAST = "last";
	private static final String BEFORE = "before";
	private static final String AFTER = "after";
	
	/**
	 * insertContent without a location appends as the last child of the selected node.
	 */
	private static final String DEFAULT_LOCATION = LAST;
	
	
	/**
	 * Allowed attribute local names per element kind; validateAttributes also accepts "id" on
	 * every one of them.
	 */
	private static final String[] EXTENSION_ATTRIBUTES = {DEPENDS};
	private static final String[] INSERT_CONTENT_ATTRIBUTES = {SELECT, LOCATION};
	private static final String[] MERGE_CONTENT_ATTRIBUTES = {SELECT};
	private static final String[] REPLACE_CONTENT_ATTRIBUTES = {SELECT};
	private static final String[] REMOVE_CONTENT_ATTRIBUTES = {SELECT};

	
	private static final String ID = "id";

	private static final String EXTENSIBLE = "extensible";
	/**
	 * Has no namespace URI, so only the unqualified extensible attribute is stripped in step 3.
	 */
	private static final QName EXTENSIBLE_QN = QName.valueOf(EXTENSIBLE);
	
	
	public ProcessExtensions()
	{
		super("process extensions", false);
	}
	
	@Override
	@SuppressWarnings("unused")
	public void execute(State state) throws Exception
	{
		// All work happens in the Execute constructor, so each run gets fresh lookup maps and
		// nothing carries over between executions.
		new Execute(state);
	}


	private static class Execute
	{
		private State state;
		/**
		 * Keyed by namespace URI plus id key, so equal ids in different namespaces do not collide.
		 */
		private Map<QName, ElementNode> processedExtensions = new HashMap<QName, ElementNode>();
		/**
		 * Keyed by id QName; when a referenced node is cloned, its entry is repointed to the
		 * clone, so lookups return the node now in the merged tree.
		 */
		private Map<QName, ElementNode> referencedNodes = new HashMap<QName, ElementNode>();
		
		private Execute(State state)
		throws Exception
		{
			this.state = state;
			
			Tree tree = state.getTree();
			
			// 1. Visit all of the nodes in the tree
			// a. Verify that all extension nodes, and all nodes referenced by 
			// insertContent, mergeContent, removeContent, and replaceContent
			// are valid so we don't need to check in the future.
			// b. Keep a list of all of the extensions
			// c. Keep a map with all of the extension points
			// d. Keep a list of nodes that are referenced by extensions,
			// insertContent, mergeContent, removeContent, and replaceContent
			FindAndValidateExtensionsVisitor v = new FindAndValidateExtensionsVisitor();
			// Validation finishes before anything is changed, so a bad extension aborts the
			// transform with the tree untouched.
			tree.accept(v);
			
			
			// 2. Process all of the extensions, following the dependencies
			for (ElementNode extension : getRootExtensions(v.getExtensions()))
				processExtension(extension);
			

			// 3. Remove the 'extensible' attribute from the all the nodes that
			// have it.

			tree.accept(new RemoveExtensibleAttributeVisitor());
		}
		
		
		/**
		 * Returns a list of all of the root level extensions.
		 * This is done by looking at all of the extensions and finding all of the
		 * dependencies between them.  The dependencies are represented as a map from
		 * each extension to a set of all of the other extensions that depend on it.
		 * It is constructed by iterating over the list of extensions and for each
		 * extension we pull out the dependencies from the 'depends' attribute.
		 * 
		 * Next we check the map for cycles, and throw an exception if any are found.
		 * 
		 * Finally, we look through the map for all of the root level extensions,
		 * which are the ones that no other extension depends on.
		 * 
		 * @param extensions The collection of all extensions to be processed
		 * @return The list of root level extensions
		 * @throws SourceException
		 */
		private List<ElementNode> getRootExtensions(Collection<ElementNode> extensions)
		throws SourceException
		{
			// The key is the extension, the values in the set are the
			// extensions that depend on it
			Map<ElementNode, Set<ElementNode>> extToParents = new HashMap<ElementNode,Set<ElementNode>>(); 
			// Every extension gets an entry up front, so the get at line 158 finds a set for any
			// extension named in depends.
			for (ElementNode extension : extensions)
			{
				extToParents.put(extension, new HashSet<ElementNode>());
			}
			
			
			// Now iterate over the extensions and for each one add it to the map
			// associated with the extensions it depends on.
			
			for (ElementNode extension : extensions)
			{
				for (String extRef : getDependentExtensionIdRefs(extension))
				{
					// Get the dependent extension and add this one to it
					ElementNode depExt = getReferencedNode(extRef, extension);
					// Example: if A depends on B, then B maps to {A} and A maps to {}, so A is a
					// root, and processing A pulls in B first.
					extToParents.get(depExt).add(extension);
				}
			}

			// Now that we have all of the dependencies, we need to check for cycles
			// and throw an exception if we find them.

			for (ElementNode extension : extensions)
			{
				// Each extension is checked as a starting point, so a cycle is reported at one of
				// its members.
				checkForExtensionDependencyCycle(extension, extToParents.get(extension), extToParents,
						new HashSet<ElementNode>());
			}
			
			
			// Now that we have correctly built the mapping we can keep a list
			// of all of the root level extensions, which is just the
			// ones that are only associated with empty sets.
			
			List<ElementNode> rootExtensions = new ArrayList<ElementNode>();
			// HashMap iteration order is unspecified, so roots are not processed in document
			// order.
			for (Map.Entry<ElementNode, Set<ElementNode>> entry : extToParents.entrySet()) 
			{
				// An empty set means no extension depends on this one; with no extensions the
				// result is an empty list.
				if (entry.getValue().size() < 1)
					rootExtensions.add(entry.getKey());
			}
			
			return rootExtensions;
		}
		
		
		/**
		 * Recursively check for all dependencies and throw an exception if there
		 * is a cycle found.
		 * 
		 * @param extension The current extension being processed
		 * @param parents The current set of extensions that depend on it
		 * @param extToParents The map of all of the extension and their parent dependencies
		 * @param visited The dependents already walked from the starting extension
		 * @throws SourceException If a cycle is found
		 */
		private void checkForExtensionDependencyCycle(
				ElementNode extension,
				Set<ElementNode> parents,
				Map<ElementNode, Set<ElementNode>> extToParents,
				Set<ElementNode> visited)
		throws SourceException
		{
			// Walks the dependents transitively and throws if the starting extension is reached
			// again. Each dependent is walked once, so a cycle that does not include the starting
			// extension ends the walk; it is reported when one of its members is the start.
			for (ElementNode parent : parents)
			{
				// Also catches self-dependence: if A depends on A, A's own set contains A.
				if (extension.equals(parent))
				{
					throw new SourceException(extension.getSource(), 
							"The extension " + extension.getId() + " recursively depends on itself");
				}
				
				if (visited.add(parent))
					checkForExtensionDependencyCycle(extension, extToParents.get(parent), extToParents, visited);
			}
		}
		
		
		
		/**
		 * Visits ALL nodes in the deployment descriptor and find all of the
		 * extensions, extension points, and extension nodes.
		 * Verifies that all of the extension nodes, and all nodes referenced by 
		 * insertContent, mergeContent, removeContent, and replaceContent
		 * are valid and thus we don't need to check later.
		 * Also keeps a list of all of the extensions, a list of the extension
		 * point ids and their associated extension ids, and a list of the 
		 * nodes referenced by insertContent, etc.
		 */
		private class FindAndValidateExtensionsVisitor extends Visitor
		{
			// Keeps track of the current extension element that we are in
			// so that we will know which extension points go with
			private Stack<ElementNode> extensionStack = new Stack<ElementNode>();
			
			// The list of all of the extension nodes found when visiting
			private Collection<ElementNode> extensions = new ArrayList<ElementNode>();
			
			// A map of the extension point node found when visiting associated
			// with their extension ids (if applicable), or null if not.
			private Map<ElementNode, String> extensionPoints = new HashMap<ElementNode, String>();

			
			private FindAndValidateExtensionsVisitor()
			{}
			
			
			private Collection<ElementNode> getExtensions()
			{
				return extensions;
			}
			
			
			private Map<ElementNode, String> getExtensionPoints()
			{
				return extensionPoints;
			}
			
			
			@Override
			public boolean beginVisitElementNode(ElementNode node, int depth)
			throws SourceException
			{
				QName name = node.getName();
				
				// Handle the extensions
				if (EXTENSION_QN.equals(name))
				{
					processExtensionNode(node);
				}
				
				// Handle insertContent nodes
				else if (INSERT_CONTENT_QN.equals(name))
				{
					processInsertContentNode(node);
				}
				
				// Handle mergeContent nodes
				else if (MERGE_CONTENT_QN.equals(name))
				{
					processMergeContentNode(node);
				}
				
				// Handle replaceContent nodes
				else if (REPLACE_CONTENT_QN.equals(name))
				{
					processReplaceContentNode(node);
				}
				
				// Handle removeContent nodes
				else if (REMOVE_CONTENT_QN.equals(name))
				{
					processRemoveContentNode(node);
				}
				
				
				// Handle normal nodes
				else
				{
					processNormalNode(node);
				}
				
				// Always keep visiting children
				return true;
			}
			
			
			/**
			 * Only extension nodes push in processExtensionNode, so this pop matches that push.
			 */
			@Override
			public boolean endVisitElementNode(ElementNode node, int depth)
			throws SourceException
			{
				// If this is the end of an extension node then we can
				// pop this extension off the stack.
				if (EXTENSION_QN.equals(node.getName()))
					extensionStack.pop();
				
				// Keep vising the rest of the nodes
				return true;
			}
			
			
			@Override
			public boolean visitTextNode(TextNode node, int depth)
			throws SourceException
			{
				// Check to be sure that the parent is not one of the extension
				// or content nodes as these should not contain any text nodes.
				ElementNode parent = node.getParent();
				// A text node with no parent is root-level and cannot sit inside an extension or
				// content node.
				if (parent == null)
					return true;
				
				QName name = parent.getName();
				if (EXTENSION_QN.equals(name) ||
					INSERT_CONTENT_QN.equals(name) ||
					MERGE_CONTENT_QN.equals(name) ||
					REPLACE_CONTENT_QN.equals(name) ||
					REMOVE_CONTENT_QN.equals(name))
				{
					throw new SourceException(parent.getSource(), 
							name + " must not parent a text node");
				}
				
				return true;
			}
			
			
			/**
			 * Verify the extension block details.
			 * Verify that extension may only be a root level node
			 * Verify that the extension element only contains valid attributes
			 * Verify that depends must be a reference to an extension node
			 * @param node
			 * @throws SourceException
			 */
			private void processExtensionNode(ElementNode node)
			throws SourceException
			{
				// Extensions are root-only, so extensionStack never holds more than one entry.
				if (node.getParent() != null)
				{
					throw new SourceException(node.getSource(), 
							"extension must be a root level node");
				}
				validateAttributes(node, EXTENSION_ATTRIBUTES);
				
				for (String extRef : getDependentExtensionIdRefs(node))
				{
					// Since we are trying to find the dependent extension node
					// when processing the extension, we must use the tree
					// instead of the already built lookup table.
					ElementNode ext = node.getTargetNamespace().getTree().getNodeById(extRef, node);
					// depends may name only extension elements; other elements with that id are
					// rejected.
					if (!EXTENSION_QN.equals(ext.getName()))
					{
						throw new SourceException(node.getSource(), 
								"depends must be a reference to an extension");
					}
					// Registered so getReferencedNode can resolve the dependency in step 2.
					registerReferencedNode(ext);
				}
				
				
				// Collected in document order.
				extensions.add(node);
				
				// Push this extension node onto the stack so that we will know
				// which extension is pending when we encounter extension
				// points and content nodes
				extensionStack.push(node);
			}
			
			
			
			private void processInsertContentNode(ElementNode node)
			throws SourceException
			{
				ElementNode selectedNode = processContentNode(INSERT_CONTENT, node, INSERT_CONTENT_ATTRIBUTES);

				
				
				// Only if the location attribute is present then verify it as
				// it will default to DEFAULT_LOCATION if it is not present.
				String location = node.getAttributeValue(LOCATION);
				if (location == null)
					location = DEFAULT_LOCATION;
				
				if (!BEFORE.equals(location) && !AFTER.equals(location) &&
					!FIRST.equals(location) && !LAST.equals(location))
				{
					throw new SourceException(node.getSource(), 
							"location must be before, after, first, or last");
				}
				// before and after insert into the selected node's parent (line 727), so a
				// root-level target has nowhere to go.
				if ((BEFORE.equals(location) || AFTER.equals(location)) 
						&& selectedNode.getParent() == null)
				{
					throw new SourceException(node.getSource(), 
							"Cannot insert content before or after a root level node");
				}
				
			}


			private void processMergeContentNode(ElementNode node)
			throws SourceException
			{
				processContentNode(MERGE_CONTENT, node, MERGE_CONTENT_ATTRIBUTES);

				// We need to verify that the mergeContent node has a single
				// child element node, not text.
				if (node.getChildren().size() != 1)
				{
					throw new SourceException(node.getSource(), 
							"mergeContent must have exactly one child node");
				}
				
				Node child = node.getChildren().get(0);
				if (child.asElementNode() == null)
				{
					throw new SourceException(node.getSource(), 
							"mergeContent must have exactly one child element node (vs. text)");
				}
			}


			private void processReplaceContentNode(ElementNode node)
			throws SourceException
			{
				processContentNode(REPLACE_CONTENT, node, REPLACE_CONTENT_ATTRIBUTES);
			}


			private void processRemoveContentNode(ElementNode node)
			throws SourceException
			{
				processContentNode(REMOVE_CONTENT, node, REMOVE_CONTENT_ATTRIBUTES);

				// Be sure that the removeContent node has not children
				if (node.getChildren().size() != 0)
				{
					throw new SourceException(node.getSource(), 
							"removeContent must not have any children");
				}
				
			}
			
			
			/**
			 * Processes an content node (insertContent, mergeContent, removeContent, or replaceContent).
			 * Verifies that the parent is an extension node.
			 * Verifies that the content node only contains valid attributes
			 * Verifies that select is present and is a reference to an node
			 * (it can not be an extension node since they are not accessible).
			 * Keeps the node that select references for later processing.
			 * @param type Which kind of node type is being processed
			 * @param node
			 * @param supportedAttributes The valid attributes for the node
			 * @throws SourceException
			 */
			private ElementNode processContentNode(String type, ElementNode node, 
					String[] supportedAttributes) 
			throws SourceException
			{
				// Be sure that the node is parented by an extension node.
				ElementNode parent = node.getParent();
				// Together with the root-only rule, content nodes are exactly the direct children
				// of root extensions.
				if (parent == null || !EXTENSION_QN.equals(parent.getName()))
				{
					throw new SourceException(node.getSource(),  
							type + " must be parented by an " + EXTENSION);
				}

				
				String idref = node.getAttributeValue(SELECT);
				if (idref == null)
				{
					throw new SourceException(node.getSource(), 
					"The select property must be specified on a " + type + " node");
				}
				
				// Since we are trying to find the rferenced node when processing
				// the extension, we must use the tree instead of the already
				// built lookup table.
				ElementNode selectedNode = node.getTargetNamespace().
					getTree().getNodeById(idref, node);
				// Extensions are consumed and removed, so they cannot be the target of a content
				// node.
				if (EXTENSION_QN.equals(selectedNode.getName()))
				{
					throw new SourceException(node.getSource(), 
							"The node " + idref + " is not extensible");
				}
				registerReferencedNode(selectedNode);
				
				
				// Verify that only supported attributes are present
				validateAttributes(node, supportedAttributes);
				
				// Returned so insertContent can check its location against the target's parent.
				return selectedNode;
			}
			
			
			/**
			 * Processes all other node (non avatar type nodes).
			 * Verifies that the parent is not the extension node.
			 * Keeps the extension point node for later processing.
			 * @param node
			 */
			private void processNormalNode(ElementNode node)
			throws SourceException
			{
				// First verify that the parent is not the extension node
				ElementNode parent = node.getParent();
				// With this rule and the text-node check, every child of an extension is a content
				// element, which _processExtension relies on.
				if (parent != null && EXTENSION_QN.equals(parent.getName()))
				{
					throw new SourceException(node.getSource(), "extension may " +
							"only parent insertContent, mergeContent, " +
							"replaceContent, and removeContent");
				}
				
				// This might be a new extension point, so keep note of it.
				if (isExtensionPoint(node))
				{
					// Holds the enclosing extension's id key, or null for an extension point
					// outside any extension.
					ElementNode extension = extensionStack.empty() ? null : extensionStack.peek();
					String extensionId = extension != null ? extension.getId().getKey() : null;
					extensionPoints.put(node, extensionId);
				}
			}
			
			
			
			private void validateAttributes(ElementNode node, String[] supportedAttributes) 
			throws SourceException
			{
				for (QName attr : node.getAttributes().keySet()) 
				{
					String have = attr.getLocalPart();
					// id is allowed on every element regardless of the supported list.
					if (ID.equals(have))
						continue;

					boolean supported = false;
					for (String want : supportedAttributes)
					{
						// Matches on the local part only, so a namespace-qualified select or
						// location also passes.
						if (want.equals(have))
						{
							supported = true;
							break;
						}
					}

					if (!supported)
					{
						throw new SourceException(node.getSource(),
								"Unsupported attribute : " + have);
					}
				}
			}
			
		} // FindAndValidateExtensionsVisitor END
		
		
		private class ExtensionNodeCloner extends NodeCloner
		{
			private ExtensionNodeCloner(State state)
			{
				super(state);
			}
			
			
			/**
			 * Overriden so to find the new ids, once assigned by the namespace,
			 * and update any node references we have.
			 */
			@Override
			protected ElementNode createElementNodeForClone(ElementNode node,
					Namespace ns) throws SourceException
			{
				ElementNode clone = super.createElementNodeForClone(node, ns);
				
				// Only elements with an id can be referenced; their registry entry now points to
				// the clone.
				if (node.getId() != Identifier.UNDEFINED)
					updateReferencedNode(node, clone);
				
				return clone;
			}
		}
		
		
		private static boolean isExtensionPoint(ElementNode node)
		{
			// An extension point must have an id; only the exact string "true" marks it, so "TRUE"
			// or "yes" does not.
			if (Identifier.UNDEFINED == node.getId())
				return false;
			
			return "true".equals(node.getAttributeValue(EXTENSIBLE));
		}
		
		
		
		/**
		 * Processes a single extension if it has not already been processed.
		 * First process all of the dependent extensions.
		 * @param extension
		 */
		private void processExtension(ElementNode extension)
		throws SourceException
		{
			// Prevents repeat processing when several extensions share a dependency, such as A and
			// B both depending on C.
			if (processedExtensions.containsValue(extension))
				return;
			
			// First process all of the dependent extensions
			processDependentExtensions(extension);

			// Now process this extension node
			_processExtension(extension);
			
			
			// Remember that we have processed this extension
			if (Identifier.UNDEFINED != extension.getId())
			{
				QName extGlobalId = new QName(extension.getTargetNamespace().
						getNamespaceUri(), extension.getId().getKey());
				processedExtensions.put(extGlobalId, extension);
			}
		}
		
		
		private void processDependentExtensions(ElementNode extension)
		throws SourceException
		{
			for (String extRef : getDependentExtensionIdRefs(extension))
			{
				// Get the idref into a qualified name
				QName extGlobalId = extension.getTargetNamespace().getTree().
					getNodeGlobalId(extRef, extension);
				
				if (!processedExtensions.containsKey(extGlobalId))
				{
					processExtension(getReferencedNode(extRef, extension));
				}
			}
		}
		
		
		/**
		 * Returns all of the dependent extension idref specified using the
		 * depends attribute.
		 * @param extension
		 * @return
		 */
		private static List<String> getDependentExtensionIdRefs(ElementNode extension)
		{
			ArrayList<String> refs = new ArrayList<String>();
			
			// Comma-separated and trimmed, with empty entries skipped: "a, b,,c " gives [a, b, c];
			// a missing attribute gives an empty list.
			String extRefs = extension.getAttributeValue(DEPENDS);
			if (extRefs != null)
			{
				for (String extRef : extRefs.split(","))
				{
					extRef = extRef.trim();
					if (extRef.length() > 0)
					{
						refs.add(extRef);
					}
				}
			}
			
			return refs;
		}
		
		
		private void _processExtension(ElementNode extension) 
		throws SourceException
		{
			
			// We need to create a copy of the list because some of the content
			// insertions will change the list
			for (Node child : new ArrayList<Node>(extension.getChildren()))
			{
				// Validation guarantees every child is a content element, so this is never null.
				ElementNode contentNode = child.asElementNode(); 
						
				// Get the node this content applies to
				ElementNode selectedNode = getReferencedNode(
						contentNode.getAttributeValue(SELECT), contentNode);
				
				QName name = contentNode.getName();
				if (INSERT_CONTENT_QN.equals(name))
					insertContent(contentNode, selectedNode);
				
				else if (MERGE_CONTENT_QN.equals(name))
					mergeContent(contentNode, selectedNode);
				
				else if (REPLACE_CONTENT_QN.equals(name))
					replaceContent(contentNode, selectedNode);
				
				else if (REMOVE_CONTENT_QN.equals(name))
					removeContent(contentNode, selectedNode);
			}
			
			// The extension is removed only after all its content is applied, so the result has no
			// extension nodes.
			extension.getTargetNamespace().getTree().remove(extension);
		}
		
		
		private void insertContent(ElementNode contentNode, ElementNode selectedNode)
		throws SourceException
		{
			// Find the where we need to insert the nodes
			String location = contentNode.getAttributeValue(LOCATION);
			if (location == null)
				location = DEFAULT_LOCATION;
			
			ElementNode parent = null;
			int index = -1;
			if (FIRST.equals(location) || LAST.equals(location))
			{
				parent = selectedNode;
				// first inserts at index 0; last inserts at the current child count, which
				// appends.
				index = FIRST.equals(location) ? 0 : parent.getChildren().size();
			}
			
			else if (BEFORE.equals(location) || AFTER.equals(location))
			{
				parent = selectedNode.getParent();
				// Example: in parent children [x, sel, y], before gives index 1 and after gives
				// index 2.
				index = parent.getChildren().indexOf(selectedNode);
				if (AFTER.equals(location))
					index++;
			}
			
			
			// Remove the contentNode from the tree to free up the parent
			contentNode.getTargetNamespace().getTree().remove(contentNode);
			
			// An empty insertContent only disappears.
			if (!contentNode.hasChildren())
				return;
			
			
			// Copy all of the children to be inserted into the selectedNode
			List<Node> children = contentNode.getChildren();
			for (int i=0; i< children.size(); i++)
			{
				// index+i keeps the inserted children in their order: from index 2, three children
				// land at 2, 3 and 4.
				new ExtensionNodeCloner(state).cloneNode(children.get(i), parent, index+i);
			}
		}
		
		
		private void mergeContent(ElementNode contentNode, ElementNode selectedNode)
		throws SourceException
		{
			// The content node contains a single child which has the attributes that
			// we want to add to the existing node.

			// Use this silly way to get the child since it does not support
			// returning an ElementNode
			ElementNode child = contentNode.getChildren().get(0).asElementNode();
			
			Map<QName, String> fromAttrs = child.getAttributes();
			Map<QName, String> toAttrs = selectedNode.getAttributes();
			// Only attributes are copied, and they overwrite same-named ones; the child's own
			// children are ignored.
			for (Map.Entry<QName, String> entry : fromAttrs.entrySet())
			{
				// id is skipped, so the selected node keeps its identity and registry key.
				if (ID.equals(entry.getKey().getLocalPart()))
					continue;
				
				toAttrs.put(entry.getKey(), entry.getValue());
			}
			
			ExtensionNodeCloner.updateStateBaseLastModified(state, child, selectedNode);
		}
		
		
		private void replaceContent(ElementNode contentNode, ElementNode selectedNode)
		throws SourceException
		{
			// Get a hold onto the index that we need to insert the new nodes at
			// and the parent of the selected node, then remove the selected
			// node.
			ElementNode parent = selectedNode.getParent();
			// The index is taken before removal, so the clones fill the vacated slot: [x, sel, y]
			// with two children becomes [x, c1, c2, y].
			int index = (parent != null) ? parent.getChildren().indexOf(selectedNode) : 0;
			selectedNode.getTargetNamespace().getTree().remove(selectedNode);
			
			
			// Remove the contentNode from the tree to release the parent
			// just in case this was a top level node and free up its children
			contentNode.getTargetNamespace().getTree().remove(contentNode);
			
			// An empty replaceContent acts as a removal of the selected node.
			if (!contentNode.hasChildren())
				return;
			
			
			// Copy all of the children to be inserted into the node's
			// original location
			List<Node> children = contentNode.getChildren();
			for (int i=0; i< children.size(); i++)
			{
				new ExtensionNodeCloner(state).cloneNode(children.get(i), parent, index+i);
			}
		}		
		
		private void removeContent(ElementNode contentNode, ElementNode selectedNode)
		throws SourceException
		{
			selectedNode.getTargetNamespace().getTree().remove(selectedNode);
			contentNode.getTargetNamespace().getTree().remove(contentNode);
		}
		
		
		/**
		 * Remove the extensible attribute from all nodes that have it.
		 */
		private static class RemoveExtensibleAttributeVisitor extends Visitor
		{
			@Override
			public boolean beginVisitElementNode(ElementNode node, int depth)
			throws SourceException
			{
				// The marker matters only during this transform, so it is stripped from every
				// element, used or not.
				node.getAttributes().remove(EXTENSIBLE_QN);
				
				return true;
			}
		}
		
		
		
		
		/**************************************************************
		 * Methods and classes used to keep track of referenced nodes *
		 * as the super tree is pruned.                               *
		 **************************************************************/
		
		/**
		 * Remember the referenced node and update with a new id if necessary
		 * and the node reference itself for later lookup.
		 * @param node The node itself
		 */
		private void registerReferencedNode(ElementNode node)
		{
			// Registering the same node again just overwrites its entry.
			referencedNodes.put(node.getId().toQName(), node);
		}
		
		
		/**
		 * Find a referenced node that has already been identified (in the
		 * new constructed document!).  This way we don't reference any nodes
		 * that are not actually in the merged document.
		 * @param idRef
		 * @param referencingNode
		 * @return
		 */
		private ElementNode getReferencedNode(String idRef, ElementNode referencingNode) 
		throws SourceException
		{
			// Returns null for an id that was never registered.
			return referencedNodes.get(referencingNode.getTargetNamespace().
					getTree().getNodeGlobalId(idRef, referencingNode));
		}
		
		
		
		private void updateReferencedNode(ElementNode oldNode, ElementNode newNode)
		{
			// Ids that were never referenced are ignored, so the map holds only referenced nodes.
			if (referencedNodes.containsKey(oldNode.getId().toQName()))
				referencedNodes.put(oldNode.getId().toQName(), newNode);
		}
		
	}
}
