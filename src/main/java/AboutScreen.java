/*
 * Shows a closing screen of text lines: either a configured note cut into eight-character lines,
 * or fixed lines with an extra fourth line when the stored latest version differs from the running
 * one. The constructor registers the screen with the screen manager, paint centres the lines on a
 * black background, and handleKey ends the run on either of two key codes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class AboutScreen
  implements UiScreen
{
  public String[] items;

  public AboutScreen()
  {
    String quitNote = AppCanvas.getSetting("quitNote");
    if (quitNote != null) {
      // split the note into lines of eight characters
      this.items = new String[(quitNote.length() + 7) / 8];
      for (int i = 0; i < this.items.length; i++) {
        if (i * 8 + 8 < quitNote.length()) {
          this.items[i] = quitNote.substring(i * 8, i * 8 + 8);
        } else {
          this.items[i] = quitNote.substring(i * 8);
          break;
        }
      }
    } else	{
       // Only the first three characters of the version are compared with the stored latest
       // version, and an empty stored value never adds the extra line.
       String ver = AppCanvas.getVersion(null).substring(0, 3);
      if ((!AppInfo.latestVersion.equals(ver))&&(AppInfo.latestVersion!=""))
      {
        this.items = new String[4];
        this.items[0] = "访问手机游戏专业网站";
        this.items[1] = "下载更多免费";
        this.items[2] = "精彩游戏和实用程序";
        this.items[3] = "您的客户端不是最新版本";
      }
      else
      {
	      this.items = new String[3];
	      this.items[0] = "访问手机游戏专业网站";
	      this.items[1] = "下载更多免费";
	      this.items[2] = "精彩游戏和实用程序";
      }
    }

    AppCanvas.screenManager.screens.addElement(this);
  }

  public final int handleKey(int p1)
  {
    if (p1 == -6)
      try {
        // The app stops running only if the platform request does not throw.
        AppCanvas.midlet.platformRequest("http://hzw.games.example/td/cexithz.jsp?ver=" + AppCanvas.getVersion(null));
        AppCanvas.running = false;
      } catch (Exception localException1) {
      }
    else if (p1 == -7) {
      if (AppCanvas.activeResource != null) {
        AppCanvas.activeResource.release();
        AppCanvas.activeResource = null;
      }
      AppCanvas.running = false;
    }
    // Every key, handled or not, returns the same code.
    return -1000;
  }

  public final void paint(Graphics g)
  {
    g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
    g.setColor(0);
    g.fillRect(0, 0, AppCanvas.width, AppCanvas.height);
    g.setColor(16777215);
    // Integer halving means 3 lines start one line height above centre and 4 lines start two
    // above.
    int count = 0; int y = AppCanvas.height / 2 - this.items.length / 2 * AppCanvas.lineHeight;
    while (count < this.items.length) {
      g.drawString(this.items[count], AppCanvas.width / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += AppCanvas.lineHeight;

      count++;
    }

   
    
    AppCanvas.mainCanvas.drawSoftKeys(g, "确定", "取消", false);
    
  }

  public final byte getPriority(Vector vect) {
    return 0;
  }
}
