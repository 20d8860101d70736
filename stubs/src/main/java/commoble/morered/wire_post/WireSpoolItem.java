// Stand-in for More Red: only the members this mod calls.
package commoble.morered.wire_post;

public class WireSpoolItem {
}
