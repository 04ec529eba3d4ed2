/*
 * Builds a tree of packages, classes and members, plus a set of counted edges (inheritance, field
 * type, field access, calls), from Java sources parsed with the Recoder library, and writes both
 * into a new SQLite file. main builds the shared static cross-reference configuration, then
 * execute walks every compilation unit twice. Stage 0 creates nodes and source locations for
 * declarations; stage 1 adds relations and bumps per-method counters that stage 0 created at zero.
 * Nodes are looked up or created by name through processPackage, processType, processClassType and
 * processMember, so a repeated visit reuses the same node. writeSql then numbers the nodes
 * breadth-first and emits hierarchy, attribute and edge rows in batches.
 */
package WelreFen;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.Vector;

import recoder.CrossReferenceServiceConfiguration;
import recoder.NamedModelElement;
import recoder.abstraction.ArrayType;
import recoder.abstraction.ClassType;
import recoder.abstraction.Constructor;
import recoder.abstraction.Field;
import recoder.abstraction.Member;
import recoder.abstraction.Method;
import recoder.abstraction.PrimitiveType;
import recoder.abstraction.Type;
import recoder.bytecode.ClassFile;
import recoder.convenience.TreeWalker;
import recoder.java.CompilationUnit;
import recoder.java.NonTerminalProgramElement;
import recoder.java.ProgramElement;
import recoder.java.SourceElement;
import recoder.java.SourceVisitor;
import recoder.java.declaration.ClassDeclaration;
import recoder.java.expression.operator.New;
import recoder.java.reference.ConstructorReference;
import recoder.java.reference.FieldReference;
import recoder.java.reference.MethodReference;
import recoder.java.statement.BranchStatement;
import recoder.java.statement.JumpStatement;
import recoder.java.statement.LoopStatement;
import recoder.service.ByteCodeInfo;
import recoder.service.SourceInfo;

public class SolidSXJavaRecoderImporter extends SourceVisitor {
	/**
	 * Node of the name tree. Its attributes become nodeattr rows, and m_Nid is filled in by
	 * writeSql before any row that refers to it is written.
	 */
	class TNode
	{
		TNode(String node_name, TNode parent, String nodeType) {
			m_Name = node_name;
			if (m_Name == null)
				m_Name = "";
			m_Parent =  parent;
			m_Type = nodeType;
		}
		/**
		 * Stays 0 until the first breadth-first pass in writeSql numbers the nodes from 1.
		 */
		public int m_Nid = 0;
		public TNode m_Parent;
		/**
		 * Keyed by child name. For methods the name includes the parameter types, so overloads
		 * become separate children.
		 */
		public Map<String, TNode> m_Children = new HashMap<String, TNode>();
		public Map<String, Object> m_Attributes = new HashMap<String, Object>();
		public String m_Name;
		public String m_Type;
		/**
		 * Set only on packages created during stage 0.
		 */
		public boolean m_Primary = false;
	}
	
	/**
	 * Map key for a directed edge. Equality uses node identity rather than names, so (a,b) and
	 * (b,a) are different keys.
	 */
	class TNodeTuple
	{
		public TNode m_From;
		public TNode m_To;
		TNodeTuple(TNode from, TNode to) {
			m_From = from;
			m_To = to;
		}
		public boolean equals(Object obj) {
			return obj instanceof TNodeTuple && ((TNodeTuple)obj).m_From == m_From && ((TNodeTuple)obj).m_To == m_To;
		}
		public int hashCode() {
			// Combines identity hashes so the hash agrees with the identity-based equals.
			return System.identityHashCode(m_From) * 31 + System.identityHashCode(m_To);
		}
	}
	
	/**
	 * Edge payload whose attributes, "count" and "type", become edgeattr rows.
	 */
	class TRelation
	{
		TRelation(TNode from, TNode to) {
			m_From = from;
			m_To = to;
		}
		
		public Map<String, Object> m_Attributes = new HashMap<String, Object>();
		public TNode m_From;
		public TNode m_To;
	}
		
	protected TNode m_Root;
	/**
	 * Holds one relation per ordered node pair; a repeated reference raises "count" instead of
	 * adding an edge.
	 */
	protected Map<TNodeTuple, TRelation> m_Relations = new HashMap<TNodeTuple, TRelation>();
	/**
	 * Static; main must set it and build the model before execute is called.
	 */
	protected static CrossReferenceServiceConfiguration sc;
	static Vector<String> m_InputFolders = new Vector<String>();
	 
	/**
	 * Creates a node and links it under parent by name; a null parent makes a detached root.
	 * Callers test containsKey first, because put would replace an existing child with the same
	 * name.
	 */
	protected TNode addNode(TNode parent, String name, String type) {
		TNode new_node = new TNode(name, parent, type);
		if (parent!=null)
			parent.m_Children.put(name, new_node);
		new_node.m_Attributes.put("name", name);
		new_node.m_Attributes.put("type", type);
		new_node.m_Attributes.put("_usercode", "False");
		return new_node;
	}

	/**
	 * Expects a fixed marker as args[0], then input paths, with "-o file" naming the output. For
	 * example, [marker, src, -o, out.db] gives inputs [src] and output out.db; a trailing "-o"
	 * with no value leaves the output unset.
	 */
	public static void main(String[] args) throws Exception{
		if(!args[0].equals("USE_WITH_A_VALID_SOLIDSX_LICENSE_ONLY")) {
			System.out.println("For use with Solid Software eXplorer only.\nVisit http://www.vendor.example for more information.");
			return;
		}
		System.out.println("Solid Software eXplorer Java source importer");
		System.out.println("Copyright 2010 Acme Tools Ltd.");
		System.out.println("http://www.vendor.example");
		String outputFile = "";
		List inputFiles = new ArrayList();
		// Starts at 1 to skip the marker.
		for(int i = 1; i < args.length; i++) {
			if(args[i].equals("-o")) {
				if(i+1 < args.length)
					outputFile = args[i+1];
				// Skips the value consumed after "-o".
				i++;
			} else {
				inputFiles.add(args[i]);
			}
		}
		if(outputFile == "") {
			System.out.println("Please specify an output file using -o");
			System.exit(1);
		} else {
			try {
				System.out.println("***SOLIDSX PLUGIN STARTED");
				System.out.println("***STATUS: Updating model");
		
			    // The model must be built here, before the importer runs, because execute reads
			    // compilation units and cross-reference data from sc.
			    sc = new CrossReferenceServiceConfiguration();
			    RecoderProgram.setup(sc, RecoderProgram.class, (String[]) inputFiles.toArray(new String[0]));
				sc.getChangeHistory().updateModel();
			} catch(Exception e) {
				System.out.println("***ERROR: Error while updating model: " + e.toString());
				System.exit(2);
			}
			SolidSXJavaRecoderImporter importer = new SolidSXJavaRecoderImporter();
			try {
				importer.execute();
				importer.writeSql(outputFile);
				System.exit(0);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("***ERROR: Error while parsing file");
				System.exit(1);
			}
		}
	}
	
	/**
	 * Walks the dotted name from the root and creates one "Package" node per segment, so "a.b"
	 * yields root→a→b and returns b. A null package returns the root. Packages first created in
	 * stage 0 are marked as user code; packages first seen in stage 1, such as those of outside
	 * supertypes, keep "_usercode" False.
	 */
	public TNode processPackage(recoder.abstraction.Package pkg) {
		TNode current_node = m_Root;
		if (pkg == null) return current_node;
		String[] items = pkg.getFullName().split("\\.");
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item == "")
				item = "<anonymous package>";
			if (!current_node.m_Children.containsKey(item)) {
				TNode newNode = addNode(current_node, item, "Package");
				newNode.m_Attributes.put("_icon", "namespace");
				if (m_Stage == 0) {
					newNode.m_Primary = true;
					newNode.m_Attributes.put("_usercode", "True");
				}
			}
			current_node = current_node.m_Children.get(item);
		}
		
		return current_node;
	}
	
	/**
	 * Primitive and array types become flat "Primitive" nodes under "<built-ins>", keyed by their
	 * simple name. Class types go through processClassType, and any other type returns null, which
	 * callers treat as "no node". "<built-ins>" must already exist, which execute ensures.
	 */
	public TNode processType(Type type) {
		if (type instanceof PrimitiveType || (type instanceof ArrayType)) {
			TNode builtInsNamespaceNode = m_Root.m_Children.get("<built-ins>");
			String name = ((NamedModelElement)type).getName();
			if (!builtInsNamespaceNode.m_Children.containsKey(name)) {
				TNode newnode = addNode(builtInsNamespaceNode,name, "Primitive");
				if (type instanceof ArrayType)
					newnode.m_Attributes.put("_icon", "array");
				else
					newnode.m_Attributes.put("_icon", "primitive");
			}
			return builtInsNamespaceNode.m_Children.get(name);
		} else if (type instanceof ClassType) {
			return processClassType((ClassType)type);
		}
		System.err.println("UNKNOWN TYPE");
		return null;
	}
	
	/**
	 * Unit currently being walked, set at the start of processUnit.
	 */
	CompilationUnit m_CurrentCompilationUnit;
	/**
	 * Set in execute; processClassType asks it for each new class's class file.
	 */
	ByteCodeInfo m_ByteCodeInfo;
	/**
	 * 0 while creating declaration nodes, 1 while adding relations and counters; processPackage
	 * and processUnit branch on it.
	 */
	int m_Stage;
	
	/**
	 * Places a nested class under its enclosing class node, otherwise under its package, so inner
	 * class B of a.A ends up at root→a→A→B. A type that reports itself as its own container is
	 * treated as top-level. New class nodes start "new count" at 0 so the stage-1 New handling can
	 * increment it.
	 */
	public TNode processClassType(ClassType type) {
		if (type.toString().contains("int"))
			System.out.println(type);
		TNode current_node = m_Root;
		if (type.getContainingClassType()!=null) {
			ClassType containingClass = type.getContainingClassType();
			if (containingClass == type) {
				current_node = processPackage( type.getPackage());
			} else
				current_node = processType(containingClass);
		} else {
			current_node = processPackage( type.getPackage());				
		}
		// Null when the container could not be mapped to a node, for example a container of an
		// unknown type kind.
		if (current_node == null) return null;
			
		String name = type.getName();
		if (!current_node.m_Children.containsKey(name)) {
			TNode newnode = addNode(current_node,name, "Class");
			ClassFile classFile = m_ByteCodeInfo.getClassFile(type);
			
			if (classFile!=null) {
			}
			newnode.m_Attributes.put("_icon", "class");
			newnode.m_Attributes.put("new count", new Integer(0));
		}
		current_node = current_node.m_Children.get(name);
		
		return current_node;
	}
	
	/**
	 * Finds or creates a member node under its class node, and returns null when the class has no
	 * node. The Constructor test comes before Method, so a constructor gets kind Constructor even
	 * where it also matches Method.
	 */
	public TNode processMember(Member member) {
		TNode containingClassNode = processType(member.getContainingClassType());
		if (containingClassNode==null) return null;
		String memberName = member.getName();
		if (member instanceof Method) {
			// Builds the method key from simple parameter type names. For f(int, String),
			// "f(int,String," loses its trailing comma and becomes "f(int,String)"; with no
			// parameters, "f(" has no comma to remove and becomes "f()".
			String tmpName = memberName+"(";
			for (Type t : ((Method)member).getSignature())
				tmpName += t.getName()+",";
			if (tmpName.charAt(tmpName.length()-1)==',')
				tmpName = tmpName.substring(0,tmpName.length()-1);
			tmpName += ")";
			memberName=tmpName;
		}
		if (!containingClassNode.m_Children.containsKey(memberName)) {
			String kind = "Unknown member type";

			String icon = "";
			if (member instanceof Constructor) {
				kind = "Constructor";
				icon = "method";
			} else if (member instanceof Method) {
				kind = "Method";
				icon = "method";
			} else if (member instanceof Field) {
				kind = "Field";
				icon = "field";
			}
			TNode newNode = addNode(containingClassNode, memberName, kind);
			// Method nodes get zeroed counters that stage 1 increments; field nodes carry none of
			// these keys.
			if (member instanceof Method) {
				Method method = (Method)member;
				newNode.m_Attributes.put("complexity", new Integer(0));
				newNode.m_Attributes.put("new count", new Integer(0));
				newNode.m_Attributes.put("call fan-out", new Integer(0));
				newNode.m_Attributes.put("call fan-in", new Integer(0));
				if (method.getSignature()!=null)
					newNode.m_Attributes.put("parameter count", method.getSignature().size());
				else
					newNode.m_Attributes.put("parameter count", new Integer(0));
				newNode.m_Attributes.put("exception-type count", method.getExceptions().size());
			}
			// Appends the access level to the icon, so a public method gets "method_public". A
			// package-private member gets neither an "access modifier" attribute nor a suffix.
			if (member.isPublic()) {
				newNode.m_Attributes.put("access modifier", "public");
				icon += "_public";
			}
			else if (member.isPrivate())
			{
				newNode.m_Attributes.put("access modifier", "private");
				icon += "_private";
			}
			else if (member.isProtected())
			{
				newNode.m_Attributes.put("access modifier", "protected");
				icon += "_protected";
			}			
			newNode.m_Attributes.put("_icon", icon);
		}
		return containingClassNode.m_Children.get(memberName);
	}

	/**
	 * Returns the single relation for the ordered pair, starting "count" at 1 and adding 1 on each
	 * later call; three calls from m to n give one edge with count 3. Callers set "type"
	 * afterwards, so when different kinds of link join the same pair, the last type written wins.
	 */
	public TRelation addRelation(TNode from, TNode to) {
		TNodeTuple tuple = new TNodeTuple(from, to);
		if (!m_Relations.containsKey(tuple)) {
			TRelation relation = new TRelation(from, to);
			relation.m_Attributes.put("count", 1);
			m_Relations.put(tuple, relation);
			return relation;
		}
		else {
			TRelation relation = m_Relations.get(tuple);
			relation.m_Attributes.put("count", (Integer)relation.m_Attributes.get("count") + 1);
			return relation;
		}
	}


	/**
	 * Drops spaces, tabs, line breaks, '|' and ':' from a line, so "  int x: y;" becomes "intxy;".
	 * Removing '|' keeps the anchor from splitting the '|'-separated _srcloc value.
	 */
	String createAnchorString(String s) {
		String result = new String();
		for(int i = 0; i < s.length(); i++) {
			if(s.charAt(i) != ' ' && s.charAt(i) != '\n' && s.charAt(i) != '\r' && s.charAt(i) != '\t' && s.charAt(i) != '|' && s.charAt(i) != ':')
				result += s.charAt(i);
		}
		return result;
	}
	
	/**
	 * Runs once per unit in each stage and visits every program element through TreeWalker. Any
	 * exception, such as an unreadable source file, propagates to execute, which records the unit
	 * as failed.
	 */
	public void processUnit(CompilationUnit unit, SourceInfo si) throws Exception {
		m_CurrentCompilationUnit = unit;
		TreeWalker tw = new TreeWalker(unit);

		String currentFilename = unit.getName();
		// Strips the "FILE:" prefix so the name can be opened as a path.
		if(currentFilename.startsWith("FILE:"))
			currentFilename = currentFilename.substring("FILE:".length());
		
		for(String p : m_InputFolders) {
			if(currentFilename.indexOf(p) == 0)
				currentFilename = currentFilename.substring(currentFilename.indexOf(p));
		}
		
		// The whole file is read before the walk so start and end lines can be looked up by
		// number.
		Vector lines = new Vector();
		LineNumberReader lr = new LineNumberReader(new FileReader(currentFilename));
		// Dummy entry so that vector index 1 is line number 1
		lines.addElement(new String(""));
		for(;;) {
			String line = lr.readLine();
			if(line == null)
				break;
			lines.addElement(line);
		}
		lr.close();
		
		while(tw.next()) {
			ProgramElement e = tw.getProgramElement();
			TNode node = null;
			// Class nodes are created in both stages, but inheritance edges only in stage 1. A
			// supertype outside the inputs therefore first gets its node there.
			if (e instanceof ClassDeclaration) {
				ClassDeclaration cd = (ClassDeclaration)e;
				
				node = processType(cd);
				
				if (m_Stage==1) {							
					List<ClassType> supertypes = cd.getSupertypes();
					for (ClassType st : supertypes)
					{
						TNode supertypeNode = processType(st);
						if (node!=null && supertypeNode != null)
						{
							TRelation relation = addRelation(node,supertypeNode);
							relation.m_Attributes.put("type", "inheritance");
						}
					}				
				}
			}
			// Fields, methods and constructors get member nodes, whose location attributes are set
			// below.
			if (e instanceof Field ||
				e instanceof Method ||
				e instanceof Constructor) {
				node = processMember((Member)e);
			}
			
			if(node != null) {
				// A field has no start position of its own; its first element, the name, has one.
				SourceElement.Position start = e.getStartPosition();
				if (start == SourceElement.Position.UNDEFINED)
					start = e.getFirstElement().getStartPosition();
				int startline = start.getLine();
				int startcolumn = start.getColumn();
				int endline = e.getEndPosition().getLine();
				int endcolumn = e.getEndPosition().getColumn();
				node.m_Attributes.put("LOC",endline+1-startline);	
				
				String elementname = null;
				
				// Versuche den Namen in der ersten Zeile wiederzufinden
				if(e instanceof NamedModelElement)
					elementname = ((NamedModelElement) e).getName();
				if(elementname != null)
				{
					// Searches upward from the reported start line for the first line that
					// contains the element's name. The column is 1-based. Where no line does, e.g.
					// a class name below its "class" line, the reported start stays.
					int index = startline;
					String line = (String) lines.elementAt(startline);
					while(index != -1) {
						if(line.contains(elementname))
							break;
						index--;
						if(index != -1)
							line = (String)lines.get(index);
					}
					
					// indexOf is 0-based, so "int count;" searched for "count" gives column 5. The
					// empty line at index 0 never contains a non-empty name, so an unsuccessful
					// search ends at -1.
					if(index != -1) {
						startline = index;
						startcolumn = line.indexOf(elementname) + 1;
					}
				}
				
				// Anchors use the possibly moved start line and the reported end line.
				String startLine = (String) lines.elementAt(startline);
				String endLine = (String) lines.elementAt(endline);
				String startAnchor = createAnchorString(startLine);
				String endAnchor = createAnchorString(endLine);

				node.m_Attributes.put("located in file", currentFilename);
				// Format is start line|start column|end line|end column|start anchor|end anchor|,
				// with a trailing separator.
				node.m_Attributes.put("_srcloc", startline + "|"
						+ startcolumn + "|"
						+ endline + "|"
						+ endcolumn + "|"
						+ startAnchor + "|"
						+ endAnchor + "|");
			}
						
			// Relation and counter work runs only in stage 1, after stage 0 has created every
			// declared node with its counters at zero.
			if (m_Stage==1)
			{
				// Links a field to its declared type with an "is a" edge.
				if (e instanceof Field) {
					Field f = (Field)e;
					TNode fieldMember = processMember(f);
					TNode type = processType(f.getType());
					if (fieldMember!=null && type != null)
					{
						TRelation relation = addRelation(fieldMember,type);
						relation.m_Attributes.put("type", "is a");
					}
				}
				// Climbs AST parents to the enclosing method. A reference that is not inside a
				// method, such as one in a field initializer, produces no access edge.
				if (e instanceof FieldReference) {
					FieldReference fr = (FieldReference)e;
					NonTerminalProgramElement fm = fr;
					while (fm!=null && ((fm instanceof Method)==false))
						fm = fm.getASTParent();
					
					if (fm!=null) {
						Method m = (Method)fm;
						Field f = si.getField(fr);
						TNode parent = processMember(m);
						TNode field = processMember(f);
						if (parent!=null && field != null)
						{
							TRelation relation = addRelation(parent,field);
							relation.m_Attributes.put("type", "access");
						}
					}
				}
				// Adds a call edge and raises fan-out on the caller and fan-in on the callee by
				// one per reference. Repeated calls therefore raise both the counters and the edge
				// count.
				if (e instanceof MethodReference)
				{
					MethodReference mr = (MethodReference)e;
					NonTerminalProgramElement mm = mr;
					while (mm!=null && !((mm instanceof Method)))
						mm = mm.getASTParent();
					if (mm!=null) {
						TNode parent = processMember((Method)mm);
						// Moves on to the next element when the enclosing method has no node.
						if (parent == null) continue;
						TNode child = processMember(si.getMethod(mr));
						if (child != null) 
						{
							TRelation relation = addRelation(parent,child);
							relation.m_Attributes.put("type", "call");
						}
						
						parent.m_Attributes.put("call fan-out", (Integer)parent.m_Attributes.get("call fan-out")+1);
						child.m_Attributes.put("call fan-in", (Integer)child.m_Attributes.get("call fan-in")+1);
					}
				} else 
				if (e instanceof ConstructorReference)
				{
					// Attributes a constructor call to the enclosing method or, outside methods,
					// to the enclosing class declaration. Because of the else, an element that is
					// a MethodReference is never handled here as well.
					ConstructorReference cr = (ConstructorReference)e;
					NonTerminalProgramElement cm = cr;
					while (cm!=null && !((cm instanceof Method) || ((cm instanceof ClassDeclaration))))
						cm = cm.getASTParent();
					if (cm!=null) {
						TNode parent;
						if (cm instanceof Method)
							parent = processMember((Method)cm);
						else if (cm instanceof ClassDeclaration)
							parent = processType((ClassDeclaration)cm);
						else throw new Exception("Error in ConstructorReference");
						TNode child = processMember(si.getConstructor(cr));
						if (parent!=null && child != null) 
						{
							TRelation relation = addRelation(parent, child);
							relation.m_Attributes.put("type", "call");
						}
					}
				} 
				
			
				// Adds 1 to the enclosing method's "complexity" for each loop, branch or jump
				// statement. A method body with one loop and one return gets 2.
				if (e instanceof LoopStatement || e instanceof BranchStatement || e instanceof JumpStatement)
				{
					NonTerminalProgramElement fm = (NonTerminalProgramElement)e;
					while (fm!=null && ((fm instanceof Method)==false))
						fm = fm.getASTParent();

					if (fm!=null) {
						TNode parent = processMember((Method)fm);
						if (parent != null)
							parent.m_Attributes.put("complexity", (Integer)parent.m_Attributes.get("complexity") + 1);
					}
				}

				// Counts object creations on the enclosing method or, outside methods, on the
				// class declaration, using the "new count" that both node kinds start at 0.
				if (e instanceof New) {
					NonTerminalProgramElement ne = (NonTerminalProgramElement)e;
					while (ne!=null && !((ne instanceof Method) || (ne instanceof ClassDeclaration)))
						ne = ne.getASTParent();

					TNode nm = null;
					if (ne!=null) {
						if (ne instanceof Method)
							nm = processMember((Method)ne);
						else if (ne instanceof ClassDeclaration)
							nm = processType((ClassDeclaration)ne);
						else
							throw new Exception("Error while processing New ");
						
						if (nm != null)
							nm.m_Attributes.put("new count", (Integer)nm.m_Attributes.get("new count") + 1);
					}
				}
			}
		}
	}
	
	/**
	 * Creates the "Dataset" root and "<built-ins>" before anything calls processType, which needs
	 * them. It then runs stage 0 over all units and afterwards stage 1. A unit that fails in one
	 * stage is still tried in the other, and err is a set of names, so a unit failing in both
	 * counts once. With no units the process exits with 1.
	 */
	public void execute() throws Exception
	{	
		m_Root = addNode(null, "Dataset", "Dataset");
		m_Root.m_Attributes.put("_icon", "database");	
		
		TNode builtIns = addNode(m_Root, "<built-ins>", "Package");
		builtIns.m_Attributes.put("_icon", "namespace");
		
		
		sc.getProgramFactory();
		SourceInfo si = sc.getSourceInfo();
		m_ByteCodeInfo = sc.getByteCodeInfo();
		List cus = sc.getSourceFileRepository().getKnownCompilationUnits();
		Set err = new HashSet();
		
		m_Stage = 0;
		System.out.println("Stage 0");
		
		if (cus.size() == 0) {
			System.out.println("***ERROR: No Java files found: aborting.");
			System.exit(1);
		}
	
		for (int cui = 0; cui < cus.size(); cui++) {
			CompilationUnit cu = (CompilationUnit) cus.get(cui);
			System.out.println("***STATUS: Processing module \"" + (cui + 1) + "/" + cus.size() + "\"");
			try {
			
				processUnit(cu,si);
			} catch (Exception e) {
				e.printStackTrace();
				err.add(cu.getName());
			}
		}
		// Stage 1 starts only after every unit's declarations exist, so references across units
		// find nodes whose counters were already set to zero.
		m_Stage = 1;
		for (int cui = 0; cui < cus.size(); cui++) {
			CompilationUnit cu = (CompilationUnit) cus.get(cui);
			System.out.println("***STATUS: Processing module \"" + (cui + 1) + "/" + cus.size() + "\"");
			try {
			
				processUnit(cu,si);
			} catch (Exception e) {
				e.printStackTrace();
				err.add(cu.getName());
			}
		}
		System.out.println("***INFO: " + Integer.toString(err.size()) + " files with errors");
	}
		
	/**
	 * Opens a SQLite file through the org.sqlite.JDBC driver and creates the schema and
	 * information rows at once. The write methods only queue batch rows; nothing reaches the file
	 * until close executes the batches.
	 */
	class TSqlDatabase {
		private Connection m_Db;
		PreparedStatement m_WriteHierarchyStatement;
		PreparedStatement m_WriteNodeAttrStatement;
		PreparedStatement m_WriteEdgeAttrStatement;
		PreparedStatement m_WriteEdgeStatement;
		
		TSqlDatabase(String filename) throws Exception {
			System.out.print("Initializing db...");
			Class.forName("org.sqlite.JDBC");
			m_Db = DriverManager.getConnection("jdbc:sqlite:"+filename);
			
			System.out.println("done");
			
			exec("CREATE TABLE information(key TEXT, value)");
			exec("INSERT INTO information (key, value) VALUES ('information', 'Produced by SolidSX Java Recoder Importer. Open with Solid Software eXplorer. Visit http://www.vendor.example for more information.')");
			exec("INSERT INTO information (key, value) VALUES ('database format version', 2)");
			exec("INSERT INTO information (key, value) VALUES ('creation date', (SELECT datetime('now')) )");
			exec("create table hierarchy(hid integer, nid integer, parentnid integer, childorder integer)");
			exec("create table nodeattr(nid integer, key string, value string)");
			exec("create table edgeattr(eid integer, key string, value string)");
			exec("create table edges(eid integer primary key, fromnid integer, tonid integer)");

			m_WriteHierarchyStatement = m_Db.prepareStatement("INSERT INTO hierarchy (hid,nid,parentnid,childorder) VALUES (?,?,?,?)");
			m_WriteNodeAttrStatement = m_Db.prepareStatement("INSERT INTO nodeattr (nid,key,value) VALUES (?,?,?)");
			m_WriteEdgeAttrStatement = m_Db.prepareStatement("INSERT INTO edgeattr (eid,key,value) VALUES (?,?,?)");
			m_WriteEdgeStatement = m_Db.prepareStatement("INSERT INTO edges (eid,fromnid,tonid) VALUES (?,?,?)");
		}
		
		/**
		 * parentNid is an Object so the root row can carry a null parent.
		 */
		public void writeHierarchy(int hid, int nid, Object parentNid, int childOrder) throws SQLException {
			m_WriteHierarchyStatement.setInt(1, hid);
			m_WriteHierarchyStatement.setInt(2, nid);
			m_WriteHierarchyStatement.setObject(3, parentNid);
			m_WriteHierarchyStatement.setInt(4, childOrder);
			m_WriteHierarchyStatement.addBatch();
		}
		
		public void writeNodeAttribute(int nid, String key, Object value) throws SQLException {
			m_WriteNodeAttrStatement.setInt(1, nid);
			m_WriteNodeAttrStatement.setString(2, key);
			m_WriteNodeAttrStatement.setObject(3, value);
			m_WriteNodeAttrStatement.addBatch();
		}
		
		public void writeEdgeAttribute(int eid, String key, Object value) throws SQLException {
			m_WriteEdgeAttrStatement.setInt(1, eid);
			m_WriteEdgeAttrStatement.setString(2, key);
			m_WriteEdgeAttrStatement.setObject(3, value);
			m_WriteEdgeAttrStatement.addBatch();
		}
		
		public void writeEdge(int eid, int fromNid, int toNid) throws SQLException {
			m_WriteEdgeStatement.setInt(1, eid);
			m_WriteEdgeStatement.setInt(2, fromNid);
			m_WriteEdgeStatement.setInt(3, toNid);
			m_WriteEdgeStatement.addBatch();
		}
		
		public void exec(String sql) throws SQLException {
			try (Statement statement = m_Db.createStatement()) {
				statement.executeUpdate(sql);
			}
		}
		
		/**
		 * Binds params to the ? markers in order, starting at index 1.
		 */
		public void exec(String sql, Object[] params) throws SQLException {
			try (PreparedStatement ps = m_Db.prepareStatement(sql)) {
				for (int i = 0; i < params.length; i++)
					ps.setObject(i+1, params[i]);
				ps.executeUpdate();
			}
		}

		/**
		 * Runs all four batches with auto-commit off. Switching auto-commit back on commits them
		 * as one transaction before the connection closes.
		 */
		public void close() throws SQLException {
			m_Db.setAutoCommit(false);
			m_WriteHierarchyStatement.executeBatch();
			m_WriteNodeAttrStatement.executeBatch();
			m_WriteEdgeAttrStatement.executeBatch();
			m_WriteEdgeStatement.executeBatch();
			
			m_Db.setAutoCommit(true);
			m_Db.close();
		}
	}
	/**
	 * Orders siblings by kind rank (Package 3, Class 4, Constructor 5, Method 6, Property 7, Field
	 * 8) and then by name. A class's constructors therefore come before its methods, and its
	 * methods before its fields.
	 */
	class TSortComparator implements Comparator<TNode>	{
		Map<String,Integer> m_KeyMap = new HashMap<String,Integer>();
		TSortComparator() {
			m_KeyMap.put("Package", new Integer(3));
			m_KeyMap.put("Class", new Integer(4));
			m_KeyMap.put("Constructor", new Integer(5));
			m_KeyMap.put("Method", new Integer(6));
			m_KeyMap.put("Property", new Integer(7));
			m_KeyMap.put("Field", new Integer(8));
		}
		/**
		 * Kinds not in the map, such as "Primitive", rank 10, after all listed kinds.
		 */
		public Integer stringToInt(String key) {
			if (!m_KeyMap.containsKey(key)) 
				return new Integer(10);
			return m_KeyMap.get(key);
		}
		public int compare(TNode n1, TNode n2) {
			if (n1.m_Attributes.get("type") != n2.m_Attributes.get("type"))
				return stringToInt(n1.m_Type).compareTo(stringToInt(n2.m_Type));
			return n1.m_Name.compareTo(n2.m_Name);
		}
		
		public boolean equals(Object obj) { return false; }
	}
    
	/**
	 * Replaces any existing output file, numbers the nodes, writes node attributes with sorted
	 * hierarchy rows, then writes the edges. Numbering must finish first, because hierarchy and
	 * edge rows use the children's and targets' m_Nid.
	 */
	void writeSql(String filename) throws Exception
	{
		
		try {
			File file = new File(filename);
			if (file.exists()) {
				boolean ok = file.delete();
				if (!ok) throw new Exception("Could not delete \""+filename+"\"");
			}
			
			if (m_Root.m_Children.size()==0) {
				System.out.println("***ERROR: no nodes besides root node");
				return;
			}
				
			System.out.println("***STATUS: Writing dataset");

			TSqlDatabase db = new TSqlDatabase(filename);
			
			// The root is polled first in the numbering pass below, so it receives nid 1, matching
			// this row.
			db.writeHierarchy(1, 1, null, 0);
			
			int nid = 1;
			
			// Assigns ids in breadth-first order: the root gets 1 and its k children get 2 to k+1,
			// in map iteration order.
			Queue<TNode> nodes = new LinkedList<TNode>();
			nodes.offer(m_Root);
			while (nodes.isEmpty()!=true) {
				TNode node = nodes.poll();
				node.m_Nid = nid;
				nid++;
				Iterator it = node.m_Children.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String,TNode> entry = (Entry<String,TNode>)it.next();
					TNode child = entry.getValue();
					nodes.offer(child);
				}
			}
			
			// Second breadth-first pass writes each node's attributes and its children's hierarchy
			// rows, with childorder 0, 1, … in comparator order.
			nodes = new LinkedList<TNode>();
			nodes.offer(m_Root);
			while (nodes.isEmpty()!=true) {
				TNode node = nodes.poll();
				Iterator it = node.m_Attributes.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String,Object> entry = (Entry<String,Object>)it.next();
					db.writeNodeAttribute(node.m_Nid, entry.getKey(), entry.getValue());
				}
				
				List<TNode> children = new ArrayList<TNode>();
				Iterator it2 = node.m_Children.entrySet().iterator();
				while (it2.hasNext()) {
					Entry<String,TNode> entry = (Entry<String,TNode>)it2.next();
					if (entry.getValue()!=null)
						children.add(entry.getValue());
				}
				
				Collections.sort(children, new TSortComparator());
				
				int child_order = 0;
				for (TNode child : children)
					db.writeHierarchy(1, child.m_Nid, node.m_Nid, child_order++);
				
				it = node.m_Children.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String,TNode> entry = (Entry<String,TNode>)it.next();
					nodes.offer(entry.getValue());
				}
			}

			// Edges are numbered from 1 in map iteration order, and each edge's attribute rows
			// reuse its eid.
			int relation_id = 1;
			Iterator it = m_Relations.entrySet().iterator();
			while (it.hasNext()) {
				Entry<TNodeTuple,TRelation> entry = (Entry<TNodeTuple,TRelation>)it.next();
				TRelation relation = entry.getValue();
				db.writeEdge(relation_id, relation.m_From.m_Nid, relation.m_To.m_Nid);
				Iterator itt = relation.m_Attributes.entrySet().iterator();
				while (itt.hasNext()) {
					Entry<String,Object> entry2 = (Entry<String,Object>)itt.next();
					db.writeEdgeAttribute(relation_id, entry2.getKey(), entry2.getValue());
				}
				relation_id++;
			}
			
			// Flushes every queued row to the file.
			db.close();
		}
		catch (Exception e) {
			throw e;
		}
	}
}
