package unnamed;

import com.eg.EgInstallInfo;
import com.eg.IniFile;

/**
 * The agent's nick name: [NICKNAME] Nick of agent/config/eg_nick.ini.
 */
public class EgNick {

    private String nick;

    public EgNick() {
        nick = file(false).getValue("NICKNAME", "Nick");
    }

    /**
     * nicks is not read; the nick comes from the file.
     */
    public EgNick(String[] nicks) {
        this();
    }

    private static IniFile file(boolean create) {
        return new IniFile(EgInstallInfo.getInstallDir() + "/agent/config/eg_nick.ini", create);
    }

    public String getNick() {
        return nick;
    }

    /**
     * Sets the nick, and writes it to the file when save is set.
     */
    public void setNick(String nick, boolean save) {
        this.nick = nick;
        if (save) {
            IniFile ini = file(true);
            ini.setValue("NICKNAME", "Nick", nick);
            ini.saveFile();
        }
    }
}
