package com.pelvora.pelvora4;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Vector;

public class nsc {
private static final long serialVersionUID = 1L;
public static final String svnRevision="$Rev: 265 $";
public static final String class_path="com.pelvora.pelvora4";
type common=null;
long generatedSerialVersionUID;

public static void main(String[] args){
	int rev=Integer.parseInt("$Rev: 265 $".substring("$Rev: 265 $".indexOf(' ')+1,"$Rev: 265 $".lastIndexOf('$')-1));
	System.out.println("PELVORA Schema Compiler v4.0."+rev);
	if (args.length!=1) {
		System.err.println("Missing required argument: schema file name.");
		return;
		}
	new nsc(args[0]);
	}
public nsc(String filename) {
	HashMap<Integer,type> types = new HashMap<Integer,type>();
	type current=null;
	String directory_server="";
	generatedSerialVersionUID=-3495339126724732501l;
	
	try{
	BufferedReader r=new BufferedReader(new FileReader(filename));
	while (r.ready()){
		String s=r.readLine(); if (s==null) continue;
		s=s.trim();
		if (s.equals("\n") || s.isEmpty() || s.indexOf(' ')==0) continue;
		if (s.indexOf('[')==0){
			String t=s.substring(1,s.lastIndexOf(']'));
			current = new type();
			current.name=t;
			}
		String[] ss=s.split("\\s+");
		if (ss[0].equals("idt") && ss[1]!=null) {
			current.idt=Integer.parseInt(ss[1]); types.put(current.idt,current);
			}
		else if (ss[0].equals("key")) {
			key kk = new key();
			current.keys.add(kk);
			for (int i=1;ss.length>i;i++){
				int j=ss[i].indexOf('=');
				String k_a=j==-1? ss[i] : ss[i].substring(0,j);
				String k_b=j==-1? null : ss[i].substring(j+1);
				if (k_a.equals("name")) kk.name=k_b;
				else if (k_a.equals("type")) kk.ktype=k_b;
				else if (k_a.equals("arraysize")) kk.arraysize=Integer.parseInt(k_b);
				else if (k_a.equals("unique")) {if (k_b.equals("yes")) kk.unique=true; else kk.unique=false;}
				else if (k_a.equals("reference")) {kk.reference=k_b; kk.reference_idt=-1; }
				else if (k_a.equals("transient")) {kk.is_transient=true; }
				else if (k_a.equals("public")) {kk.is_public=true; }
				}
			}
		else if (ss[0].equals("directory")){
			int j=ss[1].indexOf('=');
			String k_a=ss[1].substring(0,j);
			String k_b=j==-1? null : ss[1].substring(j+1);
			if (k_a.equals("server")) directory_server=k_b ;
					
			}
		}
	}catch (Exception e){e.printStackTrace();}
	// resolve references given by type name into IDTs
	for (type x : types.values()){
		for (key k : x.keys){
			if (k.reference_idt==-1){
				type match=null;
				for (type y : types.values()){
					if (y.name.equals(k.reference)) {match=y; break;}
					}
				if (match!=null) k.reference_idt=match.idt;
				else System.err.println("MISSING reference to IDT="+k.reference_idt + " from type "+x.name);
				}
			}
		}
	
	common=types.get(0);
	HashMap<String,StringBuffer> configuration_def=new HashMap<String,StringBuffer>(10);
	configuration_def.put("declaration",new StringBuffer());
	configuration_def.put("constructor",new StringBuffer());
	configuration_def.put("construct_from_msg4",new StringBuffer());
	configuration_def.put("update_from_msg4",new StringBuffer());
	configuration_def.put("toString",new StringBuffer());
	configuration_def.put("getCollectionByName",new StringBuffer());
	configuration_def.put("getCollectionByObject",new StringBuffer());
	configuration_def.put("getNumberOfObjects",new StringBuffer());
	configuration_def.put("createMissing",new StringBuffer());
	
	for (type x : types.values()){
		if (x.name.startsWith("_")) continue;
		createServerClass(x,directory_server);
		addConfigurationClass(x,configuration_def);
		}
	
	String file_name=directory_server+"/com/pelvora/pelvora4/types/configuration.java";
	System.out.println(file_name);
	try{
	PrintStream ps = new PrintStream(file_name);
	ps.println(createFileHeader("import java.util.*;\n",""));
	ps.println("@Entity(\"configuration\")");
	ps.println("public class configuration {\n");
	ps.println("public static final String svnRevision=\""+"$Rev: 265 $"+"\";\n");
	ps.println(configuration_def.get("declaration").toString());
	ps.println("\t public configuration(){}");
	ps.println("\t public configuration(configuration old){ ArrayList ks; ");
	ps.println(configuration_def.get("constructor").toString());
	ps.println("\t }\n");
	ps.println("\t public collection<obj4> getCollectionByName(String name){ \n\t\tcollection ret=null;");
	ps.println("\t\tif (name.equals(\"_dummy_\")) ret=null;\n");
	ps.println(configuration_def.get("getCollectionByName").toString());
	ps.println("\treturn ret;\n\t}");
	ps.println("\t public collection<obj4> getCollectionByObject(obj4 x){ \n\t\tcollection ret=null;");
	ps.println("\t\tif (false) ret=null;\n");
	ps.println(configuration_def.get("getCollectionByObject").toString());
	ps.println("\treturn ret;\n\t}");
	ps.println("\t public String toString(){ \n\t\tStringBuffer sb = new StringBuffer();");
	ps.println(configuration_def.get("toString").toString());
	ps.println("\treturn sb.toString();\n\t}");
	ps.println("\t public long getNumberOfObjects(){ \n\t\tlong n = 0;\n\tn=");
	ps.println(configuration_def.get("getNumberOfObjects").toString()+"+0;\n");
	ps.println("\treturn n;\n\n}");
	ps.println("\t public void createMissing(){ \n");
	ps.println(configuration_def.get("createMissing").toString());
	ps.println("\t}");
	ps.println("}");
	ps.close();
	}catch (FileNotFoundException e) {e.printStackTrace();}
	}


private void addConfigurationClass(type x,
		HashMap<String, StringBuffer> configuration_def) {
	String Name=x.name.substring(0,1).toUpperCase()+x.name.substring(1);
	configuration_def.get("declaration").append(" public collection<obj4_"+x.name+"> "+Name+" = new collection<obj4_"+x.name+">();\n");
	configuration_def.get("constructor").append("\t\tif (old."+Name+"!=null) { ks=new ArrayList<Object>(old."+Name+".keySet());");
	configuration_def.get("constructor").append("\t\tCollections.sort(ks); for (Object k : ks) "+Name+".put(k, old."+Name+".get(k)); "+Name+".number_of_elements=old."+Name+".number_of_elements; } \n");
	configuration_def.get("getCollectionByName").append("\t\telse if (name.equals(\""+x.name+"\")) ret="+Name+";\n");
	configuration_def.get("getCollectionByObject").append("\t\telse if (x instanceof obj4_"+x.name+") ret="+Name+";\n");
	configuration_def.get("toString").append("\t\t sb.append(\"collection/"+x.name+"\\n\"); for (obj4_"+x.name+" x : "+Name+".values()) sb.append(x+\"\\n\");\n");
	configuration_def.get("getNumberOfObjects").append("\t\t+"+Name+".size()+ \n");
	configuration_def.get("createMissing").append("\t\tif ("+Name+"==null) "+Name+" = new collection<obj4_"+x.name+">();\n");
	}
private void createServerClass(type x,String directory_server) {
	String file_name=directory_server+"/com/pelvora/pelvora4/types/obj4_"+x.name+".java";
	String other_imports="";
	for (key k: x.keys){
		if (k.ktype.equals("datetime")) other_imports="import java.util.*;\n";
		if (k.ktype.equals("unidata_vector")) other_imports+="import java.util.Vector;\n";
		}
	System.out.println(file_name);
	try{
	PrintStream ps = new PrintStream(file_name);
	ps.println(createFileHeader(other_imports,""));
	ps.println("@Entity");
	ps.println("public class obj4_"+x.name+" extends obj4 {\n");
	ps.println("public static final String svnRevision=\""+"$Rev: 265 $"+"\";");
	ps.println("private static final long serialVersionUID="+(generatedSerialVersionUID++)+"L;");
	ps.println("public static final int IDT="+x.idt+";\n\n");
	for (key k : common.keys) addKeyToClass(k,x,ps);
	for (key k : x.keys) addKeyToClass(k,x,ps);
		ps.print("\tpublic String toString(){ return \"ID=\"+getId()+\" test=\"+getIs_test()+");
		for (key k : common.keys) ps.print("\" "+k.name+"=\"+"+k.name+"+");
		
		boolean uv=false; String uv_name="data";
		for (key k : x.keys) {
			if (k.ktype.equals("unidata_vector")) {uv=true;uv_name=k.name;ps.print(" dump_specific_unidata_v()+");}
			else if (k.arraysize>0){}
			else ps.print("\" "+k.name+"=\"+"+k.name+"+");
			}

		ps.println("\t \"\";}");
	if (uv) {
		ps.println("\n\tString dump_specific_unidata_v(){");
		ps.println("\t\tif ("+uv_name+"==null) return \"\";\n\t\tString out=\"\\n\";");
		ps.println("\t\tfor (obj4_unidata x : "+uv_name+"){ out=out+\"\\n\t\"+ x; }");
		ps.println("\t\treturn out; \n\t}");
		}
	ps.println("}");
	ps.close();
	} catch (FileNotFoundException e) {e.printStackTrace();}
	
	}
private String ktype_to_postfix(String ktype) {
	if (ktype.equals("int")) return "I";
	if (ktype.equals("long")) return "L";
	if (ktype.equals("string")) return "S";
	if (ktype.equals("double")) return "D";
	if (ktype.equals("datetime")) return "T";
	if (ktype.equals("sub")) return "U";
	return "_";
	}
private String createFileHeader(String other_imports,String header_string) {
	String s="/*************************************************************************\n"+
"*** This is PelvoRa, version 4\n"+
"***\t(c) 1998-2002 Jane Roe <jroe@mail.example>\n"+
"***\t(c) 2002-2008 Acme Coders Group\n"+
"***\t(c) 2008-2010 Sample Works Inc\n"+
"***\tAll rights reserved. See 'Copying' file included in distribution\n"+
"***\tFor latest version and more info, visit this project web page\n"+
"***\tlocated at http://www.sample-project.example\n"+
"***\n"+
"*************************************************************************/\n"+
"/* $Id: nsc.java 1537 2013-03-29 10:15:38Z jroe $ */\n"+
"\npackage "+class_path+header_string+".types;\n"+
"// THIS IS AUTOMATICALLY GENERATED FILE: DO NOT EDIT\n\n"+
"import com.google.code.morphia.annotations.Entity;\n\n"+other_imports;
	return s;
	}
private void addKeyToClass(key k, type x, PrintStream ps) {
	String t=k.ktype;
	String cap_name=k.name.substring(0,1).toUpperCase()+k.name.substring(1);
	
	if (t.equals("unidata_vector")) {ps.println("\tpublic "+((k.is_transient)?"transient ":"")+"Vector<obj4_unidata>"+" "+k.name+";");}
	else {
		if (t.equals("string")) t="String";
		if (t.equals("datetime")) t="Date";
		if (t.equals("datetime")) t="Date";
		if (t.equals("int_array")) t="int[]";
		String init="";
		if (k.arraysize!=0) init=" = new int["+k.arraysize+"]";
		ps.println("\t"+((k.is_public)?"public ":"private ")+((k.is_transient)?"transient ":"")
				+t+" "+k.name+init+";");
		ps.println("\tpublic "+t+" get"+cap_name+"(){ return "+k.name+"; }");
		if (t.equals("Date")) 
			ps.println("\tpublic void set"+cap_name+"(long _eee_) { setModified(); "+k.name+"=new Date(_eee_); }");
		else 
			ps.println("\tpublic void set"+cap_name+"("+t+" _eee_) { setModified(); "+k.name+"=_eee_; }");
		}
	ps.println("");
	}
class type{
	int idt; String name;
	Vector<key> keys=new Vector<key>();
	
	public String toString(){
		StringBuffer ks=new StringBuffer();
		for (key k : keys) ks.append("\t"+k.toString());
		return name+" IDT="+idt+"\n"+ks;
		}
	}
class key{
	boolean is_public; int arraysize; boolean is_transient; String name; String ktype; boolean unique; String reference; int reference_idt;
	public String toString(){
		return name+"\t"+ktype+"\t"
				+unique+"\t"+((reference==null)?"":reference)+
				((reference_idt==0)?"":"\t"+reference_idt)+"\n";
		}
	}
}
