package oracle.dbtools.scripting;

/** A script's text and the extension that names its language ("js"). */
public class Script {
    String extension;
    String script;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
