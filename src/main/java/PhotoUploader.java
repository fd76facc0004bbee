/*
 * Captures a camera snapshot, asks for a photo name and a network, then posts the packed photo
 * over HTTP on a background thread. Control starts in startCamera and continues in commandAction,
 * which dispatches on command labels from whichever form is current. The state field records the
 * step (0 camera, 1 name, 2 network) so Back from the network form returns to naming. Name,
 * snapshot and network choice persist in fields between steps, and the payload is built once and
 * reused on retry. Progress and results reach the main canvas through AppCanvas.uploadState and
 * AppCanvas.messages.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class PhotoUploader
  implements CommandListener, Runnable
{
  public Player player;
  public VideoControl videoControl = null;

  public TextField nameField;
  public Form form;
  public ChoiceGroup networkChoice;
  /**
   * 0 after startCamera, 1 while the name form shows, 2 while the network form shows.
   */
  public byte state;
  public String photoName;
  /**
   * PNG bytes at 160x120 from the camera.
   */
  public byte[] snapshot;
  /**
   * Stays set after a failed send so a retry resends the same bytes.
   */
  public byte[] payload;
  /**
   * 0 sends through the gateway proxy, 1 connects to the photo URL directly.
   */
  public int networkIndex;

  public final void startCamera()
  {
    try {
      this.player = Manager.createPlayer("capture://video");
      this.player.realize();

      this.videoControl = ((VideoControl)this.player.getControl("VideoControl"));

      if (this.videoControl != null) {
        this.form = new Form("拍照");
        
        Item videoItem = (Item)this.videoControl.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
        videoItem.setLayout(Item.LAYOUT_CENTER);
        this.form.append(videoItem);
        this.form.addCommand(new Command("拍照", Command.OK, 1));
        this.form.addCommand(new Command("返回", Command.BACK, 1));
        this.form.setCommandListener(this);
        AppCanvas.showScreen(this.form);
        this.player.start();
      }
      // A null control makes this call throw, which lands in the catch and returns to the main
      // canvas.
      this.videoControl.setVisible(true);
    } catch (Exception ex) {
      if (this.player != null) this.player.close();
      AppCanvas.showScreen(AppCanvas.mainCanvas);
      AppCanvas.messages.addElement("<pmg>调用照像功能失败");
    }
    // Reset on both the success and failure paths.
    this.state = 0;
  }

  public final void commandAction(Command cmd, Displayable disp)
  {
    // Each builder replaces this.form, so commands from an earlier form are ignored.
    if (disp == this.form) {
      if ("返回".equals(cmd.getLabel())) {
        // From the network form, Back returns to naming instead of leaving the flow.
        if (this.state == 2) {
          showNameForm("请为照片命名(4~16字)", this.photoName);
          return;
        }
        this.player.close();
        AppCanvas.showScreen(AppCanvas.mainCanvas);
        AppCanvas.uploadState=-1;
        return;
      }if ("拍照".equals(cmd.getLabel())) {
        try {
          // The snapshot is taken before naming, so going back to the name form keeps it.
          this.snapshot = this.videoControl.getSnapshot("encoding=png&width=160&height=120");
          showNameForm("请为照片命名(4~16字)", this.photoName);
          return;
        } catch (MediaException e) {
          this.player.close();
          AppCanvas.showScreen(AppCanvas.mainCanvas);
          AppCanvas.messages.addElement("<pmg>对不起，拍照失败");
          return;
        }
      }if ("确定".equals(cmd.getLabel())) {
        this.photoName = this.nameField.getString();
        // The field caps input at 16 characters, so accepted names are 4 to 16 long.
        if (this.photoName.length() < 4) {
          showNameForm("您输入的名字太短了(4~16字)！！！", this.photoName);
          return;
        }
        // Network A is preselected.
        showNetworkForm("请选择网络连接", 0, false);
        return;
      }
      if ("发送".equals(cmd.getLabel())) {
        this.networkIndex = this.networkChoice.getSelectedIndex();
        // The camera is released before sending.
        this.player.close();
        if (this.payload == null) {
          buildPayload();
        }
        if (this.payload != null) {
          // Set before the thread starts so the canvas sees an upload in progress at once.
          AppCanvas.uploadState=1;
          new Thread(this).start();
        } else {
          AppCanvas.uploadState=-1;
          AppCanvas.messages.addElement("<pmg>准备数据出现错误");
        }
        AppCanvas.showScreen(AppCanvas.mainCanvas);
        return;
      }if ("放弃".equals(cmd.getLabel())) {
        AppCanvas.uploadState=-1;
        AppCanvas.showScreen(AppCanvas.mainCanvas);
      }
    }
  }

  private void showNameForm(String title, String defaultText)
  {
    this.form = new Form("");

    this.nameField = new TextField(title, "", 16, TextField.ANY);

    if (defaultText != null) {
      this.nameField.setString(defaultText);
    }
    this.form.append(this.nameField);
    this.form.addCommand(new Command("确定", Command.OK, 1));
    this.form.addCommand(new Command("返回", Command.BACK, 1));

    this.form.setCommandListener(this);
    AppCanvas.showScreen(this.form);
    this.state = 1;
  }

  private void showNetworkForm(String title, int selectedIndex, boolean isError)
  {
    this.form = new Form("");

    String[] elements = { "网络A", "网络B" };
    this.networkChoice = new ChoiceGroup(title, Choice.EXCLUSIVE, elements, null);
    this.networkChoice.setSelectedIndex(0, selectedIndex == 0);
    this.networkChoice.setSelectedIndex(1, selectedIndex == 1);
    this.form.append(this.networkChoice);
    this.form.addCommand(new Command("发送", Command.OK, 1));
    if (isError)
      this.form.addCommand(new Command("放弃", Command.BACK, 1));
    else {
      this.form.addCommand(new Command("返回", Command.BACK, 1));
    }
    this.form.setCommandListener(this);
    AppCanvas.showScreen(this.form);
    this.state = 2;
  }

  public final void run()
  {
    String sUrl = AppCanvas.getSetting("photo");
    int index = sUrl.indexOf("/", 8);
    String domain;
    if (index > 0)
      domain = sUrl.substring(7, index);
    else {
      domain = sUrl.substring(7);
    }
    String proxyUrl = "http://" + AppCanvas.getSetting("gateway") + (index > 0 ? sUrl.substring(index) : "");

    HttpConnection connection = null; OutputStream os = null;
    AppCanvas.uploadState = 1;
    try {
      if (this.networkIndex == 0) {
        // network A goes through the proxy, naming the real host in X-Online-Host
        connection = (HttpConnection)Connector.open(proxyUrl, Connector.READ_WRITE, true);
        connection.setRequestProperty("X-Online-Host", domain);
      } else {
        connection = (HttpConnection)Connector.open(sUrl, Connector.READ_WRITE, true);
      }
      setUploadHeaders(connection);
      // The length is sent explicitly because the whole payload is already in memory.
      connection.setRequestProperty("Content-Length", this.payload.length + "");

      os = connection.openOutputStream();
      os.write(this.payload);
      // The body must be closed before reading the response code.
      os.close();

      int code = connection.getResponseCode();

      // Only 2xx counts as success; other codes and exceptions reopen the network form with the
      // last choice and a Give-up command.
      if ((code >= 200) && (code < 300)) {
        AppCanvas.showScreen(AppCanvas.mainCanvas);
        AppCanvas.uploadState=-1;
        AppCanvas.messages.addElement("<pmg>照片发送成功");
      } else {
        showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true);
      }

    }
    catch (Exception e)
    {
      e.printStackTrace();
      showNetworkForm("发送失败，请重新选择网络", this.networkIndex, true); } finally { try { if (os != null) os.close(); } catch (Exception localException2) {
        } try { if (connection != null) connection.close(); }
      catch (Exception localException3)
      {
      }
    }
  }

  private static void setUploadHeaders(HttpConnection connection)
    throws IOException
  {
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Connection", "close");
    connection.setRequestProperty("Pragma", "no-cache");
    connection.setRequestProperty("Content-Type", "application/octet-stream");
    connection.setRequestProperty("accept", "text/plain");
  }

  /**
   * Layout is user name, byte 29, password, byte 26, photo name, byte 0, the two-byte image
   * length, then the image, all scrambled in place. Missing credentials or any write error leave
   * payload null, which commandAction reports.
   */
  private void buildPayload() {
    String username = AppCanvas.getSetting("usr");
    String password = AppCanvas.getSetting("pwd");
    if ((username == null) || (password == null)) {
      this.payload = null;
      return;
    }
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      os.write(username.getBytes("UTF-8"));
      os.write(29);
      os.write(password.getBytes("UTF-8"));
      os.write(26);
      os.write(this.photoName.getBytes("UTF-8"));
      os.write(0);
      // image length as two little-endian bytes
      os.write(this.snapshot.length & 0xFF);
      // Only the low 16 bits are kept: 5000 (0x1388) is written as 0x88 then 0x13.
      os.write(this.snapshot.length >> 8 & 0xFF);
      os.write(this.snapshot);
      this.payload = os.toByteArray();
      AppCanvas.scramble(this.payload);
    } catch (Exception e) {
      this.payload = null;
    }
  }
}
