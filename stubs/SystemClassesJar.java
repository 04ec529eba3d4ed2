/*
 * Stand-in for the Java system classes (the rt.jar of old JREs) that RECODER reads from its search
 * path. JDK 17 has no rt.jar, and RECODER can't parse JDK 17's own class files, so this builds one
 * from the running JDK's lib/ct.sym: the release-7 entries, as class files, without their
 * RuntimeInvisibleAnnotations (RECODER reports "Multiple annotation lists" when a class has both
 * kinds). Run by the build: java -cp <asm> stubs/SystemClassesJar.java target/rt.jar
 */

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

public class SystemClassesJar {
	public static void main(String[] args) throws Exception {
		File output = new File(args[0]);
		output.getParentFile().mkdirs();
		ZipFile ctSym = new ZipFile(new File(System.getProperty("java.home"), "lib/ct.sym"));
		ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(output));
		Enumeration<? extends ZipEntry> entries = ctSym.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String[] parts = entry.getName().split("/", 3);
			// e.g. "87/java.base/java/lang/Object.sig" becomes "java/lang/Object.class"
			if (parts.length < 3 || !parts[0].contains("7") || !parts[2].endsWith(".sig"))
				continue;
			ClassWriter writer = new ClassWriter(0);
			new ClassReader(ctSym.getInputStream(entry)).accept(new ClassVisitor(Opcodes.ASM9, writer) {
				@Override
				public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
					return visible ? super.visitAnnotation(descriptor, visible) : null;
				}
			}, 0);
			jar.putNextEntry(new ZipEntry(parts[2].replaceAll("\\.sig$", ".class")));
			jar.write(writer.toByteArray());
			jar.closeEntry();
		}
		jar.close();
		ctSym.close();
	}
}
