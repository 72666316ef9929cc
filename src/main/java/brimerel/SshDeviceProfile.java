package brimerel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One configured device profile: its prompt, its terminal commands with the rule (a regular
 * expression) each response must contain, and its capacities by name.
 */
public class SshDeviceProfile {
    String prompt;
    Map<String, String> termRules = new LinkedHashMap<String, String>();
    Map<String, Capacity> capacities = new HashMap<String, Capacity>();
    private Iterator<String> termCmds;
    
    /**
     * How one property is read: the command to send, the parser applied to its response, and the
     * text put before and after the parsed value. Each is "" where not configured.
     */
    public static class Capacity {
        String cmd = "";
        String parser = "";
        String prefix = "";
        String suffix = "";
        
        public String getCmd() {
            return cmd;
        }
        
        public String getParser() {
            return parser;
        }
        
        public String getPrefix() {
            return prefix;
        }
        
        public String getSuffix() {
            return suffix;
        }
    }
    
    /**
     * Null where the profile sets no prompt.
     */
    public String getPrompt() {
        return prompt;
    }
    
    public String getFirstTermCmd() {
        termCmds = termRules.keySet().iterator();
        return getNextTermCmd();
    }
    
    public String getNextTermCmd() {
        return termCmds.hasNext() ? termCmds.next() : null;
    }
    
    public boolean validateByRule(String cmd, String response) {
        return Pattern.compile(termRules.get(cmd)).matcher(response).find();
    }
    
    public Capacity getCapacityContentByName(String name) {
        return capacities.get(name);
    }
}
