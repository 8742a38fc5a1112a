/*
 * Tests SanityChecker on a four-piece puzzle. Valid board and inventory JSON must pass through
 * unchanged, and each of five damaged layouts must be flagged, repaired and then accepted on a
 * second check.
 */
package of;

import static org.junit.Assert.*;

import android.graphics.Rect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SanityCheckerTest {
    /**
     * One board group holds pieces 0 and 1 at (10, 10), and the inventory has records for piece 2
     * and for piece 3 turned by 90.
     */
    private static final String BOARD = "[{\"p\":[0,1],\"x\":10,\"y\":10,\"r\":0,\"l\":true}]";
    private static final String INVENTORY = "[{\"p\":[2],\"r\":0},{\"p\":[3],\"r\":90}]";

    private static SanityChecker checker(String board, String inventory) throws Exception {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int id = 0; id < 4; id++) pieces.add(new PuzzlePiece(id, 0, id, true, null, null, new Rect(), 0, 0, 100, 80));
        return new SanityChecker(pieces, new JSONArray(inventory), new JSONArray(board));
    }

    @Test
    public void goodStateIsLeftAlone() throws Exception {
        SanityChecker checker = checker(BOARD, INVENTORY);
        // With true as the last repair argument the 90 turn survives, so the output JSON must
        // equal the input exactly.
        assertTrue(checker.hasSavedData() && !checker.needsRepair() && checker.repair(100, 80, true));
        assertEquals(BOARD + INVENTORY, checker.getBoardResult().toJson() + "" + checker.getInventoryResult().toJson());
        assertFalse(checker("[]", "[]").hasSavedData());
    }

    @Test
    public void eachFaultIsFoundAndRepaired() throws Exception {
        // Board and inventory pairs: piece 3 missing, piece 1 in both lists, piece 1 twice on the
        // board, unknown piece 9 in the inventory, and the group moved to x 100.
        String[] faults = {BOARD, INVENTORY.replace(",{\"p\":[3],\"r\":90}", ""), BOARD, INVENTORY.replace("[3]", "[1,3]"),
                BOARD.replace("}]", "},{\"p\":[1],\"x\":5,\"y\":5}]"), INVENTORY, BOARD, INVENTORY.replace("[2]", "[2,9]"),
                BOARD.replace("\"x\":10", "\"x\":100"), INVENTORY};
        for (int f = 0; f < faults.length; f += 2) {
            SanityChecker checker = checker(faults[f], faults[f + 1]);
            assertTrue(checker.needsRepair() && checker.repair(100, 80, false));
            JSONArray board = checker.getBoardResult().toJson();
            JSONArray inventory = checker.getInventoryResult().toJson();
            int[] seen = new int[4];
            for (JSONArray records : new JSONArray[]{board, inventory}) {
                for (int i = 0; i < records.length(); i++) {
                    JSONObject record = records.getJSONObject(i);
                    // If piece 9 survives, counting by id also fails with an exception, because
                    // seen has only four slots.
                    for (int j = 0; j < record.getJSONArray("p").length(); j++) seen[record.getJSONArray("p").getInt(j)]++;
                    // With false as the last repair argument, every record must come back with r
                    // 0.
                    assertEquals(0, record.getInt("r"));
                }
            }
            assertEquals("[1,1,1,1]", new JSONArray(seen).toString());
            assertFalse(checker(board.toString(), inventory.toString()).needsRepair());
        }
    }
}
