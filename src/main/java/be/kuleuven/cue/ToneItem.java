/*
 * Describes one selectable tone and turns its fileBase and type into the ordered raw resource
 * names that CuePlayer streams one per tick.
 */
package be.kuleuven.cue;

import java.util.ArrayList;
import java.util.List;

public final class ToneItem {
    public String name;
    public String id;
    /**
     * Compared with the exact strings "Melody" and "Step" here, in CuePlayer and in
     * ToneListAdapter; any other value is handled as a single-file tone.
     */
    public String type;
    public String fileBase;

    /**
     * A Melody gives four names with suffixes _0 to _3, any type other than Step or Melody gives
     * fileBase alone, and a null fileBase gives an empty list. These counts match the last indexes
     * CuePlayer.playNextNote advances to: 1 for Step and 3 for Melody.
     */
    public final List<String> getSoundFiles() {
        ArrayList<String> res = new ArrayList<String>();
        //For example: fileBase 'tick' of a Step tone gives tick_0 and tick_1
        if ("Melody".equals(this.type)) {
            if (this.fileBase != null) {
                String s_0 = this.fileBase + "_0";
                String s_1 = this.fileBase + "_1";
                String s_2 = this.fileBase + "_2";
                String s_3 = this.fileBase + "_3";
                res.add(s_0);
                res.add(s_1);
                res.add(s_2);
                res.add(s_3);
            }
        } else if ("Step".equals(this.type)) {
            if (this.fileBase != null) {
                String s_0 = this.fileBase + "_0";
                String s_1 = this.fileBase + "_1";
                res.add(s_0);
                res.add(s_1);
            }
        } else {
            if (this.fileBase != null) {
                String s_0 = this.fileBase;
                res.add(s_0);
            }
        }

        return res;
    }
}
