package com.pelreren.jss.objects.distributionserver;

import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.ebook.EBookHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.utils.TreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This class provides a single static method
 * for dealing with calculating changes to
 * contents on parent distribution servers
 * after a staging server is moved.
 */
public class DistributionServerContentsRecalculator 
{
	/**
	 * This is the only public interface of this class.
	 * In this, we will find the tree nodes for the
	 * distribution server that has moved and all the
	 * distribution servers under it.
	 * 
	 * It will then sort the tree nodes by depth then
	 * recurse and correct the parent files for any files
	 * the moved server and its children have.
	 * 
	 * Last it will also flag a checkin for the staging
	 * servers so that they update their instances of the
	 * parent files
	 * 
	 * @param movedServer
	 */
	public static void recalculateContents(DistributionServer movedServer)
	{
		// Dont bother if this cant be found
		if(movedServer == null)
			return;
		// The moved server is recalculated here and again in the loop below, where it sits among
		// the other nodes of the tree.
		recalculateSelections(movedServer);
		// The tree holds the chain of ancestors above the moved server plus every descendant below
		// it. Siblings of those ancestors are not included.
		TreeNode<DistributionServer> root = makeTree(movedServer);
		List<TreeNode<DistributionServer>> elements = root.getList();
		
		// Sort the servers by inverse depth
		Collections.sort(elements, root.new InverseDepthSort());
		for(int i=0; i<elements.size(); i++)
		{
			// Each server is looked up again by ID, so this step acts on the instance the cache
			// holds now, not the one captured when the tree was built.
			DistributionServer ds = DistributionServerHelper.getDistributionServerByID(elements.get(i).getObject().getID());
			// If the distribution server is deleted then cant do anything
			if(ds != null)
				recalculateSelections(ds);
		}
		
		// The check-in covers every node, including the ancestors above the moved server and any
		// servers skipped above.
		requestCheckin(root);
	}
	
	/**
	 * This will create the tree from a distribution
	 * server and all of its parents/children
	 * 
	 * @param movedServer
	 * @return Root node of the tree
	 */
	private static TreeNode<DistributionServer> makeTree(DistributionServer movedServer)
	{
		// The walk stops only when a parent lookup returns null, so it assumes the cached parent
		// chain has no cycle.
		List<DistributionServer> parents = new ArrayList<DistributionServer>();
		// Lets move up the tree until we run out of parents
		for(DistributionServer parent = movedServer; parent != null; parent = DistributionServerHelper.getDistributionServerByID(parent.getParentDistributionServerID()))
		{
			// Inserting at the front orders the list from the topmost ancestor down. For example,
			// server 5 with parent 3 and grandparent 1 gives [1, 3, 5].
			parents.add(0, parent);
		}

		// Now that we have a complete chain in order, lets create the tree in order
		TreeNode<DistributionServer> previous = null;
		for(int i=0; i<parents.size(); i++)
		{
			TreeNode<DistributionServer> node = new TreeNode<DistributionServer>(parents.get(i));
			if(previous != null)
				previous.addChild(node);
			// After this loop, previous is the moved server's node. It is never null, because the
			// caller rejects a null server and the list always holds it.
			previous = node;
		}
		
		// then we can build downwards from the last object
		appendChildrenToNode(previous);

		// Finally lets move up the tree and return its root node
		TreeNode<DistributionServer> root = previous;
		// The climb ends at the node made from the first list element.
		while(root.getParent() != null)
			root = root.getParent();
		return root;
	}
	
	/**
	 * Recurse through the node's tree
	 * and add the children to each
	 * 
	 * @param node
	 */
	private static void appendChildrenToNode(TreeNode<DistributionServer> node)
	{
		// Children are found by scanning the whole cached list for each node. A server that names
		// itself or a descendant as its parent would make this recursion never end.
		List<DistributionServer> children = new LinkedList<DistributionServer>();
		for(DistributionServer ds : DistributionServerHelper.getDistributionServers())
		{
			// compare object ids
			if(ds.getParentDistributionServerID() == node.getObject().getID())
				children.add(ds);
		}
		for(DistributionServer child : children)
		{
			TreeNode<DistributionServer> childNode = new TreeNode<DistributionServer>(child);
			node.addChild(childNode);
			appendChildrenToNode(childNode);
		}
	}

	/**
	 * This will clear up the objects on the parent
	 * servers when this distribution server is no longer
	 * dependent on them or add the objects on the parent
	 * servers.
	 * 
	 * @param server
	 */
	private static void recalculateSelections(DistributionServer server)
	{
		// A root server has no parents to update.
		if (server.isRoot())
			return;
		
		// Only servers that replicate specific files change other servers. Every hosted object is
		// visited: selected ones are added to the parents, and all others are removed from the
		// children.
		if( server.getReplicatePackagesScripts() == DistributionServer.REPLICATE_PACKAGES_SPECIFIC )
		{
			// Mobile apps
			for(MobileDeviceApp app : MobileDeviceAppHelper.getAppsToHostOnDistributionServer())
			{
				if(server.getMobileDeviceAppIDs().contains(app.getID()))
					server.addMobileDeviceAppsToParents(app);
				else
					server.removeMobileDeviceAppsFromChildren(app);
			}
			
			// Packages
			for(com.pelreren.jss.objects.packages.Package pkg : PackageHelper.getPackages())
			{
				if(server.getPackageIDs().contains(pkg.getID()))
					server.addPackageToParents(pkg);
				else
					server.removePackageFromChildren(pkg);
			}
			
			// EBooks
			for(EBook ebook : EBookHelper.getEbooksToHostOnDistributionServer())
			{
				if(server.getEBookIDs().contains(ebook.getID()))
					server.addEBookToParents(ebook);
				else
					server.removeEBookFromChildren(ebook);
			}
		}
	}
	
	/**
	 * This will flag DS for the distribution server and all its children
	 * to checkin
	 * 
	 * @param root
	 */
	private static void requestCheckin(TreeNode<DistributionServer> root)
	{
		root.getObject().requestCheckin();
		for(TreeNode<DistributionServer> ds : root.getChildren())
			requestCheckin(ds);
	}
	
}
