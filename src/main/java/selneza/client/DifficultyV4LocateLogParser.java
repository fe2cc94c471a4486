/*
 * Turns a game log into a geography CSV. A lowercased line that contains "locate" and one of the
 * structure keys arms that structure's name. The first bracketed coordinate on that line or a
 * later one records its x, z and distance from 0,0, and then disarms. Results are keyed by
 * structure name, so a later locate of the same structure replaces its values but keeps its first
 * row position.
 */
package selneza.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DifficultyV4LocateLogParser {
    /**
     * Matches a bracketed x, y, z triple, where y may be the tilde a structure locate prints. Only x and z are used.
     */
    static final Pattern COORD=Pattern.compile("\\[(-?\\d+),\\s*(-?\\d+|~),\\s*(-?\\d+)\\]");
    static final Map<String,String> KEYS=Map.ofEntries(
        Map.entry("village","village"),Map.entry("ruined_portal","ruined_portal"),Map.entry("trial_chambers","trial_chamber"),Map.entry("stronghold","stronghold"),Map.entry("fortress","fortress"),Map.entry("bastion_remnant","bastion"));
    public static void main(String[]args)throws Exception{
        if(args.length<2){System.out.println("Usage: DifficultyV4LocateLogParser <latest.log> <geography.csv>");return;}
        List<String>lines=Files.readAllLines(Paths.get(args[0]),StandardCharsets.UTF_8);Map<String,double[]>found=new LinkedHashMap<>();String cur=null;
        // For example "[120, ~, -50]" gives x=120, z=-50 and distance hypot(120, 50) = 130.
        for(String line:lines){String l=line.toLowerCase(Locale.ROOT);for(var e:KEYS.entrySet())if(l.contains("locate")&&l.contains(e.getKey()))cur=e.getValue();Matcher m=COORD.matcher(line);if(cur!=null&&m.find()){double x=Double.parseDouble(m.group(1)),z=Double.parseDouble(m.group(3));found.put(cur,new double[]{x,z,Math.hypot(x,z)});cur=null;}}
        // The value column is that distance rounded to a whole number.
        List<String>out=new ArrayList<>();out.add("\"key\",\"value\",\"notes\"");for(var e:found.entrySet())out.add("\""+e.getKey()+"\",\""+String.format(Locale.ROOT,"%.0f",e.getValue()[2])+"\",\"parsed coordinate x="+e.getValue()[0]+" z="+e.getValue()[1]+"; distance measured from origin unless spawn was origin\"");
        Files.write(Paths.get(args[1]),out,StandardCharsets.UTF_8);System.out.println("Wrote "+args[1]+" with "+found.size()+" locate results. Review distances before use.");
    }
}
