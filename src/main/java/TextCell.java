/** The name GridMenu uses for GridCell. */
public class TextCell extends GridCell {
}
