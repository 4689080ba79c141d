// Build step, not app code: copies src/main/res to target/res and adds values/public_ids.xml, so that
// aapt gives every resource the id that the committed R.java holds (ids.xml declares R.java's ids).
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PublicIds {
    public static void main(String[] args) throws Exception {
        Map<String, Integer> ids = new LinkedHashMap<>();
        String type = null;
        Matcher m;
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if ((m = Pattern.compile("class (\\w+) \\{").matcher(line)).find()) type = m.group(1);
            else if ((m = Pattern.compile("int (\\w+) = (\\d+);").matcher(line)).find() && !"styleable".equals(type))
                ids.put(type + "/" + m.group(1), Integer.valueOf(m.group(2)));
        }
        Path src = Path.of(args[1]), out = Path.of(args[2]);
        if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
            s.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
        Set<String> defined = new TreeSet<>();
        Map<String, String> realName = new LinkedHashMap<>();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dest = out.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) { Files.createDirectories(dest); continue; }
                Files.copy(p, dest);
                String dir = p.getParent().getFileName().toString().split("-")[0];
                String name = p.getFileName().toString().replaceFirst("\\..*$", "");
                if (!dir.equals("values")) { defined.add(dir + "/" + name); continue; }
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p.toFile())
                        .getDocumentElement().getChildNodes();
                for (int i = 0; i < nodes.getLength(); i++) {
                    if (!(nodes.item(i) instanceof Element)) continue;
                    Element e = (Element) nodes.item(i);
                    String t = e.getTagName();
                    if (t.equals("item")) t = e.getAttribute("type");
                    else if (t.endsWith("-array")) t = "array";
                    else if (t.equals("declare-styleable")) {
                        NodeList attrs = e.getElementsByTagName("attr");
                        for (int j = 0; j < attrs.getLength(); j++) {
                            Node a = attrs.item(j);
                            if (((Element) a).hasAttribute("format") || a.hasChildNodes())
                                defined.add("attr/" + ((Element) a).getAttribute("name"));
                        }
                        continue;
                    }
                    String n = e.getAttribute("name");
                    defined.add(t + "/" + n.replace('.', '_'));
                    realName.put(t + "/" + n.replace('.', '_'), n);
                }
            }
        }
        StringBuilder idXml = new StringBuilder("<resources>\n");
        StringBuilder pub = new StringBuilder("<resources>\n");
        for (Map.Entry<String, Integer> e : ids.entrySet()) {
            String[] tn = e.getKey().split("/");
            if (tn[0].equals("id")) idXml.append("  <item type=\"id\" name=\"").append(tn[1]).append("\"/>\n");
            else if (!defined.contains(e.getKey())) continue;
            String n = realName.getOrDefault(e.getKey(), tn[1]);
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], n, e.getValue()));
        }
        Files.createDirectories(out.resolve("values"));
        Files.writeString(out.resolve("values/ids_r_java.xml"), idXml.append("</resources>\n"));
        Files.writeString(out.resolve("values/public_ids.xml"), pub.append("</resources>\n"));
    }
}
