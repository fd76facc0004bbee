/** The name CharacterSelectScreen and GridMenu use for StringSplitter. */
public class TextSplitter extends StringSplitter {
}
