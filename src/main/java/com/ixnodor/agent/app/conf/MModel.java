/*
 * Abstract base for configuration sections parsed from a DOM tree, plus static XPath helpers that
 * subclasses and MRecordInfo share. Each helper returns early on a null node. Most helpers swallow
 * exceptions and leave their target unchanged; parseMap instead empties its map, and populateList
 * lets XPath errors propagate. norm removes every whitespace character, so values are compared and
 * parsed without spaces.
 */
package com.ixnodor.agent.app.conf;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class MModel{

	/**
	 * One shared XPath instance serves every helper below.
	 */
	public static XPath path = XPathFactory.newInstance().newXPath();
	public abstract void parse(Node node);

	/**
	 * key is an XPath relative to node; the text is normalised before parsing, so " 12 0 " sets
	 * 120.
	 */
	public static void setInt(AtomicInteger dst, Node node, String key) {
		if (node == null){
			return;
		}

		try {
			Node ret = (Node) path.evaluate(key, node, XPathConstants.NODE);
			
			if (ret == null){
				return;
			}

			dst.set(Integer.valueOf(norm(ret.getTextContent())));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Makes the map's keys match a comma-separated list: new names get 1, existing values are
	 * kept, unlisted keys are removed. For example, {a=5, b=1} with "a, c" becomes {a=5, c=1}.
	 */
	public static void populateMap(Node node,Map<String, Integer> map){
		if (node == null){
			return;
		}
		
		try{
			String content = norm(node.getTextContent());
			if(content == null) return;
			String[] linkNames = content.replaceAll("\\s", "").split(",");
			for(String name : linkNames){
				if(map.get(name) == null) map.put(name, 1);
			}
			
			Set<String> removes = new HashSet<String>();
			for(String key : map.keySet()){
				boolean found = false;
				for(String name : linkNames){
					if(name.equals(key)){
						found = true;
						break;
					}
				}
				
				if(!found){
					removes.add(key);
				}
			}
			
			for(String s : removes){
				map.remove(s);
			}
		}catch(Exception e){
		}
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; any other text sets false.
	 */
	public static void setBoolean(AtomicBoolean dst, Node node, String key) {
		if (node == null){
			return;
		}

		try {
			Node ret = (Node) path.evaluate(key, node, XPathConstants.NODE);
			
			if (ret == null){
				return;
			}

			dst.set(Boolean.valueOf(norm(ret.getTextContent())));
		} catch (Exception e) {
		}
	}

	/**
	 * Unlike the keyed overload, this returns the raw text without normalising it.
	 */
	public static String getContent(Node root) {
		if (null == root) {
			return null;
		}

		try {
			return root.getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when the XPath matches nothing or evaluation fails.
	 */
	public static String getContent(Node root, String key) {
		if (null == root) {
			return null;
		}

		try {
			Node ret = (Node) path.evaluate(key, root, XPathConstants.NODE);
			if (ret == null)
				return null;

			return norm(ret.getTextContent());
		} catch (Exception e) {
			return null;
		}
	}

	public static String norm(String s) {
		if (s == null)
			return null;

		// Removes internal whitespace too, so "a b" becomes "ab".
		s = s.replaceAll("\\s+", "");

		return s;
	}

	public static void populateList(Node node,
			ConcurrentLinkedQueue<String> queue, String xpath) throws Exception {
		if (node == null){
			return;
		}

		NodeList nodes = (NodeList) path.evaluate(xpath, node,
				XPathConstants.NODESET);
		// The queue is cleared only after evaluation succeeds; an XPath error propagates and
		// leaves the queue untouched.
		queue.clear();

		for (int i = 0; i < nodes.getLength(); i++) {
			String content = norm(nodes.item(i).getTextContent());

			if ("".equals(content)) {
				continue;
			}
			queue.add(content);
		}
	}

	/**
	 * Each whitespace-separated token from every matched node is stored as both key and value;
	 * leading whitespace yields an empty token, which is skipped.
	 */
	public static void parseMap(Node node, HashMap<String, String> map,
			String xpath) {
		if (node == null) {
			return;
		}

		try {
			NodeList nodes = (NodeList) path.evaluate(xpath, node,
					XPathConstants.NODESET);

			map.clear();
			for (int i = 0; i < nodes.getLength(); i++) {
				String[] sysmap = nodes.item(i).getTextContent().split("\\s+");
				if (sysmap.length > 0) {
					for (int j = 0; j < sysmap.length; j++) {
						String ss = sysmap[j].toString();
						if (ss != null && !ss.equals(""))
							map.put(ss, ss);
					}
				}
			}
		} catch (Exception e) {
			map.clear();
		}
	}

	/**
	 * Needs a class with an accessible no-argument constructor; on failure it prints the trace and
	 * returns null.
	 */
	protected Object getInstance(String name) {
		Object ret = null;
		try {
			Class<?> clazz = Class.forName(name);
			ret = clazz.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
