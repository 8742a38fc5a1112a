package tek.games.net.jigsawpuzzle.ui.components;

/**
 * A background theme: its name, the board tile and the inventory tile (asset paths).
 */
public class ThemeOption {
    private final String name;
    private final String boardImage;
    private final String inventoryImage;

    public ThemeOption(String name, String boardImage, String inventoryImage) {
        this.name = name;
        this.boardImage = boardImage;
        this.inventoryImage = inventoryImage;
    }

    public String getName() {
        return name;
    }

    public String getBoardImage() {
        return boardImage;
    }

    public String getInventoryImage() {
        return inventoryImage;
    }
}
