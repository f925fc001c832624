// Build tool of the vCenter/ESXi stand-in (stubs/vsphere): writes what vijava 5.1 can parse,
// reflected from its jar, for the stand-in's response filter (filter.go).
// Usage: java -cp vijava-5.1.jar Schema.java OUT
//   C Class field:Type ...   public fields (primitive-named fields without vijava's leading "_")
//   E Enum constant ...      constants Enum.valueOf accepts
//   M Method Type            return type of each SOAP method (VimStub), for MethodResponse/returnval
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Schema {
   static final List<String> PRIMITIVES = Arrays.asList("int", "long", "short", "byte", "float", "double", "boolean");

   public static void main(String[] args) throws Exception {
      String jar = Class.forName("com.vmware.vim25.ws.VimStub").getProtectionDomain().getCodeSource().getLocation().getPath();
      try (PrintWriter out = new PrintWriter(args[0], "UTF-8"); JarFile jf = new JarFile(jar)) {
         for (JarEntry e : Collections.list(jf.entries())) {
            String n = e.getName();
            if (!n.startsWith("com/vmware/vim25/") || !n.endsWith(".class") || n.indexOf('/', 17) >= 0 || n.contains("$")) {
               continue;
            }
            Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Schema.class.getClassLoader());
            StringBuilder line = new StringBuilder();
            if (c.isEnum()) {
               line.append("E ").append(c.getSimpleName());
               for (Object k : c.getEnumConstants()) {
                  line.append(' ').append(((Enum<?>) k).name());
               }
            } else {
               line.append("C ").append(c.getSimpleName());
               for (Field f : c.getFields()) {
                  if (Modifier.isStatic(f.getModifiers())) {
                     continue;
                  }
                  String name = f.getName();
                  if (name.startsWith("_") && PRIMITIVES.contains(name.substring(1))) {
                     name = name.substring(1);
                  }
                  line.append(' ').append(name).append(':').append(f.getType().getSimpleName().replace("[]", ""));
               }
            }
            out.println(line);
         }
         for (Method m : Class.forName("com.vmware.vim25.ws.VimStub").getMethods()) {
            if (m.getDeclaringClass().getName().equals("com.vmware.vim25.ws.VimStub")) {
               String n = m.getName();
               out.println("M " + Character.toUpperCase(n.charAt(0)) + n.substring(1) + " " + m.getReturnType().getSimpleName().replace("[]", ""));
            }
         }
      }
   }
}
