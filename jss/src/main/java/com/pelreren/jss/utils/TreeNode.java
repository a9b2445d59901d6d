package com.pelreren.jss.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * TreeNode: a simple structure to represent trees
 * Not part of normal API, but useful for handling objects in groups
 * 
 */
public class TreeNode<T> {
	private T object;
	private TreeNode<T> parent;
	private List<TreeNode<T>> children;

	private TreeNode(TreeNode<T> parent, T object) {
		this.object = object;
		this.parent = parent;
		children = new LinkedList<TreeNode<T>>();
	}

	public TreeNode(T object) {
		this(null, object);
	}

	public T getObject() {
		return object;
	}

	public TreeNode<T> getParent() {
		return parent;
	}

	public List<TreeNode<T>> getChildren() {
		return children;
	}

	/**
	 * Adds the given node as a child of this node and sets this node as the child's parent,
	 * so that getParent stays accurate.
	 */
	public void addChild(TreeNode<T> child) {
		// Only the child's parent field is set; a child added twice, or already under another
		// parent, stays in the old parent's list.
		child.parent = this;
		children.add(child);
	}

	/**
	 * Get this tree's depth
	 * 
	 * @return the number of ancestors of this node (0 for a root node)
	 */
	public int getDepth() {
		if (parent == null) {
			return 0;
		} else {
			return parent.getDepth() + 1;
		}
	}

	/**
	 * Get a flat list of this node followed by all of its descendants, in pre-order
	 * 
	 * @return a list of {@link TreeNode} objects
	 */
	public List<TreeNode<T>> getList() {
		List<TreeNode<T>> output = new ArrayList<TreeNode<T>>();
		output.add(this);
		for (TreeNode<T> child : children) {
			output.addAll(child.getList());
		}

		return output;
	}

	public String toString() {
		return "[this:" + object.toString() + ", parent:" + (parent == null ? "none" : parent.object.toString()) + "]";
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean equals(Object o) {
		if (!(o instanceof TreeNode)) {
			return false;
		}
		TreeNode t = (TreeNode) o;
		// Equality compares the parent's payload, this payload and the children, so it walks down the tree only;
		// two nodes are equal if their parents hold equal payloads and their subtrees match.
		return (parent == null ? t.parent == null : t.parent != null && org.apache.commons.lang3.ObjectUtils.equals(parent.object, t.parent.object))
				&& org.apache.commons.lang3.ObjectUtils.equals(object, t.object)
				&& org.apache.commons.lang3.ObjectUtils.equals(children, t.children);
	}

	@Override
	public int hashCode() {
		int parentHash = (parent == null) ? 1 : org.apache.commons.lang3.ObjectUtils.hashCode(parent.object);
		// Multiplying the hashes means any zero factor zeroes the result, and each call recurses
		// through the children lists.
		return 31 * object.hashCode() * parentHash * children.hashCode();
	}

	public class InverseDepthSort implements Comparator<TreeNode<T>> {

		@Override
		public int compare(TreeNode<T> o1, TreeNode<T> o2) {
			// Deeper nodes sort first, so children come before their parents; depths are small, so
			// the subtraction cannot overflow.
			return o2.getDepth() - o1.getDepth();
		}

	}
}
