/*
 * Parses the XML resource with the JDK DOM parser on every call and builds an SshDeviceProfile for
 * each profile element inside each entity element whose type attribute equals the requested type.
 * readConfig finds the matching entities and hands each profile element to readProfile, which
 * fills the prompt, term rules and capacities from elements nested inside it. An exception while
 * loading or parsing becomes a PluginOperationFailedException naming the resource and the cause.
 */
package brimerel;

import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the device profiles from ssh-profiles.xml on the classpath.
 */
public class SshConfig {
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than from
     * the brimerel package.
     */
    static final String CONFIG_FILE = "/ssh-profiles.xml";
    
    /**
     * The profiles configured for entityType, in file order; empty for an unknown type.
     */
    public static List<SshDeviceProfile> readConfig(String entityType) throws PluginOperationFailedException {
        List<SshDeviceProfile> profiles = new ArrayList<SshDeviceProfile>();
        
        try {
            // Null when the resource is absent; parse then throws IllegalArgumentException, which
            // the catch below reports.
            InputStream in = SshConfig.class.getResourceAsStream(CONFIG_FILE);
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement();
            in.close();
            // getElementsByTagName matches at any depth and in document order, so nested entity
            // elements count too.
            NodeList entities = root.getElementsByTagName("entity");
            
            for (int i = 0; i < entities.getLength(); i++) {
                Element entity = (Element) entities.item(i);
                
                // The match is exact and case-sensitive. Several entities with the same type add
                // their profiles one after another.
                if (!entity.getAttribute("type").equals(entityType)) {
                    continue;
                }
                
                // Again any depth: a profile nested anywhere inside a matching entity is read.
                NodeList profileNodes = entity.getElementsByTagName("profile");
                
                for (int j = 0; j < profileNodes.getLength(); j++) {
                    profiles.add(readProfile((Element) profileNodes.item(j)));
                }
            }
        } catch (Exception e) {
            // Callers see one exception type; the message carries the cause's toString, not its
            // stack trace.
            throw new PluginOperationFailedException("Cannot read " + CONFIG_FILE + ": " + e);
        }
        
        // Empty, not an exception, when no entity has the type or the matching entities hold no
        // profile.
        return profiles;
    }
    
    private static SshDeviceProfile readProfile(Element element) {
        SshDeviceProfile profile = new SshDeviceProfile();
        
        // Without the attribute, prompt keeps its null default, because getAttribute would
        // otherwise give an empty string.
        if (element.hasAttribute("prompt")) {
            profile.prompt = element.getAttribute("prompt");
        }
        
        NodeList terms = element.getElementsByTagName("term");
        
        for (int i = 0; i < terms.getLength(); i++) {
            Element term = (Element) terms.item(i);
            // The map is a LinkedHashMap, so term commands keep file order. A repeated cmd
            // replaces its rule but keeps its first position.
            profile.termRules.put(term.getAttribute("cmd"), term.getAttribute("rule"));
        }
        
        NodeList caps = element.getElementsByTagName("capacity");
        
        for (int i = 0; i < caps.getLength(); i++) {
            Element capElement = (Element) caps.item(i);
            SshDeviceProfile.Capacity cap = new SshDeviceProfile.Capacity();
            // Missing attributes come back empty, the same as the Capacity defaults.
            cap.cmd = capElement.getAttribute("cmd");
            cap.parser = capElement.getAttribute("parser");
            cap.prefix = capElement.getAttribute("prefix");
            cap.suffix = capElement.getAttribute("suffix");
            // A repeated name replaces the earlier capacity.
            profile.capacities.put(capElement.getAttribute("name"), cap);
        }
        
        return profile;
    }
}
