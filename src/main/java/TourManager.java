/*
 * Manages a server-hosted tour of pages for the game: it downloads the tour and its scores over
 * HTTP, caches both in MIDP record stores, sends account requests, and draws a page-picker panel
 * with a countdown and scrolling ticker. refresh drives the usual flow. checkVersion decides
 * whether new data is needed, parseTourData fills the per-page arrays and calls loadProgress,
 * sendProgress/parseProgress merge server scores, and saveTourToStore caches the raw reply for
 * loadTourFromStore to replay offline. All per-page arrays are parallel and indexed by page, with
 * selectedPage choosing the one shown. Tour data must be parsed before paint, the page getters or
 * applyScore are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Shared by network, storage and drawing code; every per-page field below has pageCount entries
 * once parseTourData has run.
 */
public final class TourManager {

  /**
   * Written as the first byte of every request body this class posts.
   */
  private static int requestCode = 111;

  /**
   * The action endpoints share one server URL and differ only in the value of the query parameter
   * a.
   */
  private String initUrl = GameSettings.serverUrl + "?a=i";
  private String syncUrl = GameSettings.serverUrl + "?a=t";
  private String progressUrl = GameSettings.serverUrl + "?a=u";
  private String logOutUrl = GameSettings.serverUrl + "?a=l";
  private String registerUrl = GameSettings.serverUrl + "?a=j";
  private String logInUrl = GameSettings.serverUrl + "?a=c";
  private String passwordUrl = GameSettings.serverUrl + "?a=n";

  /**
   * Stays -1 until a tour is parsed, and is reset to -1 when a sync fails; checkVersion treats a
   * negative value as "nothing loaded" and asks for a full download.
   */
  private int serverRevision = -1;
  /**
   * Absolute expiry in epoch seconds. paint shows the time left, and isExpired ignores values that
   * are not positive.
   */
  private long expiryTime = -1;
  private int pageCount = -1;
  private int[] pageIds = null;
  private int[] pageValues = null;
  private byte[][] pageData = null;
  private String[] pageTitles = null;
  private int[] pageTypes = null;
  private int[] pageKinds = null;
  private byte[][] pageStreams = null;
  private int[] pageScores = null;
  private int[] pageAttempts = null;
  private int[] pagePoints = null;
  private int[][] subItemIds = null;
  private String[][] subItemNames = null;
  private int[] bonusScores = null;
  private String[] bonusNames = null;
  private int totalScore = 0;
  private int maxScore = 0;
  /**
   * Index into the per-page arrays; nextPage and previousPage keep it in [0, pageCount).
   */
  private int selectedPage = 0;
  private Image panelImage = null;
  private Image arrowImage = null;
  private Image arrowFlippedImage = null;
  private Image dotFilledImage = null;
  private Image dotEmptyImage = null;
  /**
   * Pixel shift of both arrows, swinging between 0 and 5.99 in the direction given by
   * arrowDirection.
   */
  private float arrowOffset = 0.0F;
  private int arrowDirection = 1;
  /**
   * Revision that the stored progress belongs to; -1 until resetProgress copies serverRevision,
   * and sendProgress refuses to run while it is negative.
   */
  private int savedRevision = -1;
  private int bonusCount = 0;
  /**
   * Stored in epoch seconds and chosen so that syncTime + serverTimeOffset gives expiryTime, which
   * lets loadProgress rebuild the expiry from the record.
   */
  private long syncTime = 0L;
  private int serverTimeOffset = 0;
  private String message = "";
  /**
   * Horizontal position of the ticker text. animate decreases it, and paint wraps it back into [0,
   * tickerWidth).
   */
  private float scrollX = 50.0F;
  private boolean timerActive = true;
  /**
   * Running average of frame time, used only to make the ticker scroll evenly.
   */
  private float smoothedDelta = 0.0F;

  /**
   * Static account state filled from server replies; logOut does nothing while userScore is
   * negative.
   */
  public static int userScore = -1;
  public static String userName = "";

  /**
   * Null until syncTourList succeeds, so getTourCount and getTourTitle depend on that call.
   */
  private SaveRecord[] tourList = null;

  public TourManager()
  {
    // The images load in order, so an IOException leaves the failing image and every later one
    // null.
    try
    {
      panelImage = Image.createImage(ResourceArchive.open("/images/ob.png"));
      arrowImage = Image.createImage(ResourceArchive.open("/images/arr.png"));
      arrowFlippedImage = UiResources.mirrorImage(arrowImage);
      dotFilledImage = Image.createImage(ResourceArchive.open("/images/fu.png"));
      dotEmptyImage = Image.createImage(ResourceArchive.open("/images/e.png"));
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Called once per frame with elapsed seconds; frames longer than half a second are skipped so a
   * stall does not make the arrows or ticker jump.
   */
  public final void animate(float dt)
  {
    if (dt > 0.5F)
      return;
    // At 30 px per second the arrow moves from 0 to 5.99 in about 0.2 s, then the clamps below
    // reverse the direction.
    arrowOffset += dt * arrowDirection * 30.0F;
    if (arrowOffset > 5.99F)
    {
      arrowDirection = -1;
      arrowOffset = 5.99F;
    }
    if (arrowOffset < 0.0F)
    {
      arrowDirection = 1;
      arrowOffset = 0.0F;
    }
    // Exponential average that gives 4/5 weight to the old value: from 0 with dt 0.05 it becomes
    // 0.01, which moves the ticker 0.2 px.
    smoothedDelta = ((4.0F * smoothedDelta) + dt) / 5.0F;
    scrollX -= smoothedDelta * 20.0F;
  }

  /**
   * Fetches the list of tours, builds tourList and writes a copy to the "KORa_tour_list" store.
   * Returns 0 on success and 1 on any network, format or storage failure.
   */
  public final int syncTourList()
  {
    byte[] response = null;

    String url = initUrl;

    // A null or empty reply is treated as a network failure.
    if ((response = RemoteApiClient.httpGet(url, false, null)) == null || response.length == 0) {
      return 1;
    }

    try
    {
      response = GameHud.decompress(response);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(response);
      DataInputStream input = new DataInputStream(byteInput);

      ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteOutput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0)
        return 1;

      // The count is read as a signed byte, so values above 127 come back negative and are
      // rejected.
      byte count = 0;
      count = (byte)input.readByte();
      if (count < 0)
        return 1;

      // Each record is written back out as it is read, so the stored copy holds exactly the count
      // byte plus what SaveRecord.writeTo emits.
      output.writeByte(count);

      tourList = new SaveRecord[count];

      for (byte idx = 0; idx < count; idx++) {
        tourList[idx] = new SaveRecord();
        tourList[idx].readFrom(input);
        tourList[idx].writeTo(output);
      }
      RecordStore store = null;
      try
      {
        // Opened with create true, so the first sync creates the store.
        store = RecordStore.openRecordStore("KORa_tour_list", true, RecordStore.AUTHMODE_PRIVATE, false);

        byte[] record = GameHud.compress(byteOutput.toByteArray());

        // setRecord fails on a store with no record 1; addRecord creates the first record, which
        // in a new MIDP store gets ID 1, and setRecord then writes the same bytes again.
        try
        {
          store.setRecord(1, record, 0, record.length);
        } catch (InvalidRecordIDException missing) {
          store.addRecord(record, 0, record.length);
          store.setRecord(1, record, 0, record.length);
        }
      } catch (RecordStoreException storeError) {
        return 1;
      } finally {
        // Close errors are swallowed because the list is already saved; tourList is set even when
        // saving fails and 1 is returned.
        try {
          if (store != null)
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException closeError) {
        } catch (RecordStoreException closeError) {
        } catch (NullPointerException closeError) {
        }
      }
    }
    catch (IOException ex)
    {
      return 1;
    }
    return 0;
  }

  /**
   * Requires a prior successful syncTourList; until then tourList is null.
   */
  public final int getTourCount()
  {
    return tourList.length;
  }

  public final String getTourTitle(int idx)
  {
    return tourList[idx].toString();
  }

  /**
   * Returns 0 when fresh tour data was fetched, synced and cached; 1 on network or sync failure
   * (after falling back to the cached tour); 2 when checkVersion gives 0; 3 when the server
   * version is too new.
   */
  public final int refresh()
  {
    byte[] response = null;
    int versionStatus = 0;

    String url = initUrl;

    if ((response = RemoteApiClient.httpGet(url, false, null)) == null || response.length == 0) {
      return 1;
    }
    // checkVersion returns 0 both when the revision is unchanged and when the reply cannot be
    // read, so 2 covers both cases.
    if ((versionStatus = checkVersion(response)) == 0)
      return 2;
    if (versionStatus == 2) {
      return 3;
    }
    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      // Request layout: request code, session token, the fixed int 50, then the language code.
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeInt(50);
      output.writeUTF(GameSettings.languageCode);
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    response = RemoteApiClient.httpGet(syncUrl, false, GameHud.compress(byteOutput.toByteArray()));

    // parseTourData updates fields even if a later step fails, so the failure path below resets
    // serverRevision to force a full download next time.
    if ((response != null) && parseTourData(response, true)) {
      // sendProgress must return exactly 0; its 1, 2 and 3 codes, as well as a failed cache write,
      // all fall through to the failure path.
      if ((sendProgress() <= 0) && saveTourToStore(response))
        return 0;
      // Marking the tour unloaded and reloading progress rebuilds the score arrays for the current
      // pageCount with stored values only where the revision matches.
      serverRevision = -1;
      loadProgress();
      return 1;
    }

    // Offline fallback: replays the last cached reply. If that also fails, the revision stays
    // unknown.
    if (!loadTourFromStore())
      serverRevision = -1;
    return 1;
  }

  // Returns 2 when the server's version is above 3, 1 when the revision changed or none is loaded, 0 otherwise.
  private int checkVersion(byte[] rsp)
  {
    try
    {
      rsp = GameHud.decompress(rsp);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(rsp);
      DataInputStream input = new DataInputStream(byteInput);
      int version = 0;
      int revisionChanged = 0;
      int timerFlag = 0;

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 0;
      }

      version = input.readInt();

      if (version > 3)
      {
        return 2;
      }
      // With no tour loaded there is nothing to compare, so the revision int is not read at all.
      if (serverRevision < 0)
      {
        return 1;
      }
      revisionChanged = (input.readInt() != serverRevision) ? 1 : 0;

      if (revisionChanged == 0)
      {
        // When the revision is unchanged, only the clock fields are refreshed. Example: now 1000,
        // timeOffset 300, serverTimeOffset 100 gives syncTime 1200 and expiryTime 1300, which is
        // now + timeOffset.
        int timeOffset = input.readInt();

        syncTime = new Date().getTime() / 1000L;
        syncTime = syncTime + timeOffset - serverTimeOffset;
        expiryTime = (syncTime + serverTimeOffset);
        timerFlag = input.readByte();
        timerActive = timerFlag != 0;

        // Saves progress at once so the new syncTime survives a restart.
        saveProgress();
      }
      if (revisionChanged != 0)
      {
        return 1;
      }
      return 0;
    }
    catch (IOException ex)
    {
      return 0;
    }
  }

  /**
   * Parses a compressed tour reply, either fresh from the network (fullParse true) or replayed
   * from the "KORa_tour" store (false). Any exception, including a negative page count making an
   * array allocation throw, yields false and may leave fields partly updated.
   */
  private boolean parseTourData(byte[] rsp, boolean fullParse)
  {
    try
    {
      rsp = GameHud.decompress(rsp);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(rsp);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return false;
      }

      // The server hands out a new session token with each tour, and it is saved right away
      // through GameSettings.saveGame.
      GameSettings.setSessionToken(GameSettings.readShortString(input));
      GameSettings.saveGame();

      serverRevision = input.readInt();
      serverTimeOffset = input.readInt();

      // Only a fresh download resets the clock to now; a replayed reply keeps syncTime so
      // loadProgress can restore the old expiry.
      if (fullParse)
      {
        syncTime = new Date().getTime() / 1000L;
        expiryTime = syncTime + serverTimeOffset;
      }
      message = GameSettings.readShortString(input);
      // The timer flag byte is read into the loop variable, which is reused below as the page
      // index.
      byte idx = 0;
      idx = (byte)input.readByte();
      timerActive = idx != 0;
      pageCount = (byte)input.readByte();
      pageIds = new int[pageCount];
      pageValues = new int[pageCount];
      pageData = new byte[pageCount][];
      pageTitles = new String[pageCount];
      pageTypes = new int[pageCount];
      pageKinds = new int[pageCount];
      pageStreams = new byte[pageCount][];
      // Per-page layout: id int, value byte, type byte, kind byte, length-prefixed stream, title,
      // then length-prefixed data.
      for (idx = 0; idx < pageCount; idx++)
      {
        pageIds[idx] = input.readInt();
        pageValues[idx] = (byte)input.readByte();
        pageTypes[idx] = (byte)input.readByte();
        pageKinds[idx] = (byte)input.readByte();

        // readLength caps the size by the bytes left, so a bad length raises IOException instead
        // of a huge allocation.
        int length = readLength(input, 1);
        pageStreams[idx] = new byte[length];
        input.read(pageStreams[idx]);
        pageTitles[idx] = GameSettings.readShortString(input);
        length = readLength(input, 1);
        pageData[idx] = new byte[length];
        input.read(pageData[idx]);
      }
      userScore = input.readInt();
      userName = GameSettings.readShortString(input);
      // Must come after pageCount is known, because loadProgress sizes every progress array from
      // it.
      loadProgress();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Sends the current userScore with the session token; on an OK reply the server's userScore and
   * userName replace the local ones. Returns 0 on success, 1 otherwise.
   */
  public final int logOut()
  {
    byte[] response = null;

    if(userScore < 0) {
      return 1;
    }

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeInt(userScore);

      response = RemoteApiClient.httpGet(logOutUrl, false, GameHud.compress(byteOutput.toByteArray()));

      if ((response == null) || (response.length == 0)) {
        return 1;
      }
      response = GameHud.decompress(response);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(response);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 1;
      }
      userScore = input.readInt();

      userName = GameSettings.readShortString(input);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
      return 1;
    }
    return 0;
  }

  /**
   * Returns 1 when there is no reply, 100 when the reply is not OK or cannot be read, and
   * otherwise the server status byte. Statuses 1 and 2 return before the account fields are read,
   * so 1 can mean either no reply or server status 1.
   */
  public final int register(String name, String password)
  {
    byte[] response = null;

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeUTF(name);
      output.writeUTF(password);

      response = RemoteApiClient.httpGet(registerUrl, false, GameHud.compress(byteOutput.toByteArray()));

      if ((response == null) || (response.length == 0)) {
        return 1;
      }

      response = GameHud.decompress(response);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(response);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 100;
      }
      byte status = (byte)input.readByte();

      // For any other status, such as 0, the reply goes on with the account score and name, which
      // are stored before the status is returned.
      if ((status == 1) || (status == 2))
        return status;
      userScore = input.readInt();

      userName = GameSettings.readShortString(input);
      return (int)status;
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return 100;
  }

  /**
   * Same request and reply layout as register, only posted to the log-in action; the return codes
   * match.
   */
  public final int logIn(String name, String password)
  {
    byte[] response = null;

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeUTF(name);
      output.writeUTF(password);

      response = RemoteApiClient.httpGet(logInUrl, false, GameHud.compress(byteOutput.toByteArray()));

      if ((response == null) || (response.length == 0)) {
        return 1;
      }

      response = GameHud.decompress(response);
      ByteArrayInputStream byteInput = new ByteArrayInputStream(response);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 100;
      }
      byte status = (byte)input.readByte();

      if ((status == 1) || (status == 2))
        return status;
      userScore = input.readInt();

      userName = GameSettings.readShortString(input);
      return (int)status;
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return 100;
  }

  /**
   * Same layout as register, but only status 1 skips reading the account fields, so status 2 still
   * updates userScore and userName.
   */
  public final int changePassword(String name, String password)
  {
    byte[] response = null;

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeUTF(name);
      output.writeUTF(password);
      response = RemoteApiClient.httpGet(passwordUrl, false, GameHud.compress(byteOutput.toByteArray()));

      if ((response == null) || (response.length == 0)) {
        return 1;
      }
      response = GameHud.decompress(response);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(response);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 100;
      }
      byte status = (byte)input.readByte();

      if (status == 1) {
        return status;
      }
      userScore = input.readInt();

      userName = GameSettings.readShortString(input);
      return (int)status;
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    return 100;
  }

  /**
   * Posts the local score of every page, keyed by page id, and hands the reply to parseProgress.
   * Returns 3 with no request when no progress revision is set; otherwise 0 on success, 1 on
   * failure, 2 on a bad marker.
   */
  public final int sendProgress()
  {
    if (savedRevision < 0) {
      return 3;
    }

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);

    try
    {
      output.writeByte(requestCode);
      output.writeUTF(GameSettings.getSessionToken());
      output.writeUTF(GameSettings.playerName);

      output.writeInt(savedRevision);
      // The page count is written as one byte, which is enough while pageCount itself comes from a
      // signed byte.
      output.writeByte(pageScores.length);
      for (int page = 0; page < pageScores.length; page++)
      {
        output.writeInt(pageIds[page]);
        output.writeInt(pageScores[page]);
      }
      output.writeUTF(GameSettings.languageCode);
    }
    catch (IOException ex)
    {
      ex.printStackTrace();
    }
    // If building the body throws, the partial body is still posted.
    return parseProgress(RemoteApiClient.httpGet(progressUrl, false, GameHud.compress(byteOutput.toByteArray())));
  }

  /**
   * Merges the server's view of progress into the per-page arrays, then saves it. The arrays must
   * already have been sized by resetProgress, and the number of pages read comes from
   * pageScores.length, not from the reply.
   */
  private int parseProgress(byte[] data)
  {
    String[] names = null;

    if ((data == null) || (data.length == 0)) {
      return 1;
    }

    data = GameHud.decompress(data);
    try
    {
      ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(byteInput);

      if (GameSettings.readShortString(input).compareTo("OK") != 0) {
        return 1;
      }

      // Any byte other than 123 is reported as 2, separately from ordinary failures.
      byte marker = (byte)input.readByte();
      if (marker != 123) {
        return 2;
      }

      // Same clock rule as checkVersion: expiryTime becomes now + timeOffset, and syncTime stores
      // it minus serverTimeOffset.
      int timeOffset = input.readInt();
      syncTime = (new Date().getTime() / 1000L);
      syncTime = syncTime + timeOffset - serverTimeOffset;
      expiryTime = (syncTime + serverTimeOffset);
      byte timerFlag = (byte)input.readByte();
      timerActive = timerFlag != 0;

      message = GameSettings.readShortString(input);
      userScore = input.readInt();
      userName = GameSettings.readShortString(input);

      // Name table shared by the sub-items and bonuses below; each name is at least one byte, so
      // itemSize 1 bounds the count.
      int nameCount = readLength(input, 1);
      names = new String[nameCount];
      for (int idx = 0; idx < names.length; idx++)
        names[idx] = GameSettings.readShortString(input);
      for (int page = 0; page < pageScores.length; page++)
      {
        pageScores[page] = input.readInt();
        pageAttempts[page] = input.readInt();
        pagePoints[page] = input.readInt();

        // Each sub-item is two ints, so itemSize 8 caps the count at the remaining bytes / 8; with
        // 40 bytes left, at most 5 are allowed.
        int subCount = readLength(input, 8);
        subItemIds[page] = new int[subCount];
        subItemNames[page] = new String[subCount];
        for (int sub = 0; sub < subCount; sub++) {
          // names are sent as 1-based indices into the name table
          subItemNames[page][sub] = lookupName(names, input.readInt());
          subItemIds[page][sub] = input.readInt();
        }
      }
      maxScore = input.readInt();
      totalScore = input.readInt();
      bonusCount = 0;
      // Exactly three bonus slots are read, matching the arrays of size 3 from resetProgress. A
      // read error or bad name index blanks that slot but still counts it, so bonusCount ends at
      // 3.
      for (int bonus = 0; bonus < 3; bonus++)
      {
        try {
          bonusNames[bonus] = lookupName(names, input.readInt());
          bonusScores[bonus] = input.readInt();
          bonusCount += 1;
        }
        catch (IOException readError) {
          bonusNames[bonus] = "";
          bonusScores[bonus] = 0;
          bonusCount += 1;
        }
      }
      // Returns 0 only if the merged data was also saved; a failed save falls through to 1.
      if (saveProgress())
        return 0;
    }
    catch (IOException ex) {
      return 1;
    }

    return 1;
  }

  /**
   * Reads an int count and rejects it if it is negative or if count * itemSize would exceed the
   * bytes still available.
   */
  private static int readLength(DataInputStream input, int itemSize) throws IOException
  {
    int length = input.readInt();
    if (length < 0 || length > input.available() / itemSize)
      throw new IOException("Invalid length");
    return length;
  }

  /**
   * Indices are 1-based: with three names, index 1 gives names[0], while 0 or 4 throws
   * IOException.
   */
  private static String lookupName(String[] names, int index) throws IOException
  {
    if (index < 1 || index > names.length)
      throw new IOException("Invalid name index");
    return names[index - 1];
  }

  /**
   * Caches the raw, still-compressed tour reply in record 1 of "KORa_tour" so loadTourFromStore
   * can pass it back to parseTourData, then saves progress. Returns false only if the tour store
   * fails.
   */
  private boolean saveTourToStore(byte[] data)
  {
    boolean saved = false;

    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("KORa_tour", true, RecordStore.AUTHMODE_PRIVATE, false);
      try
      {
        store.setRecord(1, data, 0, data.length);
      } catch (InvalidRecordIDException missing) {
        store.addRecord(data, 0, data.length);
        store.setRecord(1, data, 0, data.length);
      }

      // The saveProgress result is ignored here; saved reflects only the tour write.
      saveProgress();
      saved = true;
    }
    catch (RecordStoreException ex)
    {
      saved = false;
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
      } catch (RecordStoreNotOpenException closeError) {
        closeError.printStackTrace();
      } catch (RecordStoreException closeError) {
        closeError.printStackTrace();
      }
    }

    return saved;
  }

  /**
   * Writes all progress into record 1 of "KORa_record". The layout is revision, page scores, then
   * attempts/points/sub-items per page, bonuses, max and total score, syncTime, timer flag,
   * message, userScore and userName. loadProgress reads it back in the same order, and any change
   * here needs the same change there.
   */
  private boolean saveProgress()
  {
    RecordStore store = null;

    ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
    DataOutputStream output = new DataOutputStream(byteOutput);
    try
    {
      store = RecordStore.openRecordStore("KORa_record", true, RecordStore.AUTHMODE_PRIVATE, false);

      try {
        // The page count is not stored; loadProgress trusts the current pageCount because it reads
        // the rest only when this revision matches.
        output.writeInt(serverRevision);

        for (int page = 0; page < pageScores.length; page++)
        {
          output.writeInt(pageScores[page]);
        }
        for (int page = 0; page < pageAttempts.length; page++)
        {
          output.writeInt(pageAttempts[page]);
          output.writeInt(pagePoints[page]);
          output.writeInt(subItemIds[page].length);
          for (int sub = 0; sub < subItemIds[page].length; sub++)
          {
            output.writeInt(subItemIds[page][sub]);
            output.writeUTF(subItemNames[page][sub]);
          }
        }
        // Stored as a byte, matching the readByte in loadProgress.
        output.writeByte(bonusCount);
        for (int bonus = 0; bonus < bonusCount; bonus++)
        {
          output.writeInt(bonusScores[bonus]);
          output.writeUTF(bonusNames[bonus]);
        }
        output.writeInt(maxScore);
        output.writeInt(totalScore);

        output.writeLong(syncTime);
        output.writeBoolean(timerActive);

        output.writeUTF(message);

        output.writeInt(userScore);
        output.writeUTF(userName);
      } catch (IOException writeError) {
        writeError.printStackTrace();
        return false;
      }

      // Only the compressed bytes are stored, and loadProgress decompresses them before parsing.
      byte[] record = GameHud.compress(byteOutput.toByteArray());
      try
      {
        store.setRecord(1, record, 0, record.length);
      } catch (InvalidRecordIDException missing) {
        store.addRecord(record, 0, record.length);
        store.setRecord(1, record, 0, record.length);
      }
    }
    catch (RecordStoreException ex)
    {
      ex.printStackTrace();
      return false;
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
        output.close();
      } catch (RecordStoreNotOpenException closeError) {
        closeError.printStackTrace();
      } catch (RecordStoreException closeError) {
        closeError.printStackTrace();
      } catch (IOException closeError) {
        closeError.printStackTrace();
      } catch (NullPointerException closeError) {
        closeError.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Sizes every progress array to pageCount with zeros and empty sub-item lists, and ties the
   * progress to the current serverRevision. Bonus arrays are always size 3.
   */
  private void resetProgress()
  {
    pageScores = new int[pageCount];
    for (int page = 0; page < pageCount; page++) {
      pageScores[page] = 0;
    }
    pageAttempts = new int[pageCount];
    for (int page = 0; page < pageCount; page++) {
      pageAttempts[page] = 0;
    }
    pagePoints = new int[pageCount];
    for (int page = 0; page < pageCount; page++) {
      pagePoints[page] = 0;
    }
    bonusCount = 0;

    subItemIds = new int[pageCount][];
    subItemNames = new String[pageCount][];
    for (int page = 0; page < pageCount; page++) {
      subItemIds[page] = new int[0];
      subItemNames[page] = new String[0];
    }
    bonusScores = new int[3];
    bonusNames = new String[3];

    maxScore = 0;
    totalScore = 0;
    // From here on sendProgress may run, since savedRevision is no longer negative unless
    // serverRevision is.
    savedRevision = serverRevision;
  }

  /**
   * Starts from resetProgress and then overlays the stored record if its revision matches the
   * loaded tour. A missing store, a revision mismatch or a short record leaves zeros or partly
   * loaded values.
   */
  private void loadProgress()
  {
    RecordStore store = null;
    DataInputStream input = null;
    resetProgress();
    try
    {
      // With create false, a missing store throws a RecordStoreException, which is caught below.
      store = RecordStore.openRecordStore("KORa_record", false, RecordStore.AUTHMODE_PRIVATE, false);

      byte[] record = store.getRecord(1);
      record = GameHud.decompress(record);

      ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
      input = new DataInputStream(byteInput);
      savedRevision = input.readInt();

      // Progress from another revision is dropped, so stale page scores never fill the new tour's
      // arrays.
      if (savedRevision != serverRevision)
      {
        savedRevision = serverRevision;
      }
      else
      {
        for (int page = 0; page < pageScores.length; page++) {
          pageScores[page] = input.readInt();
        }

        for (int page = 0; page < pageAttempts.length; page++) {
          pageAttempts[page] = input.readInt();
          pagePoints[page] = input.readInt();

          int subCount = input.readInt();
          subItemIds[page] = new int[subCount];
          subItemNames[page] = new String[subCount];

          for (int sub = 0; sub < subCount; sub++) {
            subItemIds[page][sub] = input.readInt();
            subItemNames[page][sub] = input.readUTF();
          }
        }
        // At most 3 can be stored, since the bonus arrays have that size.
        bonusCount = input.readByte();
        for (int bonus = 0; bonus < bonusCount; bonus++) {
          bonusScores[bonus] = input.readInt();
          bonusNames[bonus] = input.readUTF();
        }

        maxScore = input.readInt();
        totalScore = input.readInt();
        syncTime = input.readLong();

        // Rebuilds the absolute expiry from the saved syncTime and the serverTimeOffset of the
        // current tour.
        expiryTime = (syncTime + serverTimeOffset);
        timerActive = input.readBoolean();
        message = input.readUTF();

        userScore = input.readInt();
        userName = input.readUTF();
      }
    } catch (IOException ex) {
    } catch (RecordStoreException ex) {
      // no stored progress
    } finally {
      try {
        if (store != null)
          store.closeRecordStore();
        if (input != null)
          input.close();
      } catch (RecordStoreNotOpenException closeError) {
        closeError.printStackTrace();
      } catch (RecordStoreException closeError) {
        closeError.printStackTrace();
      } catch (IOException closeError) {
        closeError.printStackTrace();
      } catch (NullPointerException closeError) {
        closeError.printStackTrace();
      }
    }
  }

  /**
   * Replays the cached tour reply without a fresh clock; returns false if the store or record is
   * missing or the data does not parse.
   */
  public final boolean loadTourFromStore()
  {
    byte[] record = null;
    RecordStore store = null;

    try
    {
      store = RecordStore.openRecordStore("KORa_tour", false, RecordStore.AUTHMODE_PRIVATE, false);

      record = store.getRecord(1);
      return parseTourData(record, false);
    }
    catch (RecordStoreException ex)
    {
    }
    finally
    {
      try {
        if (store != null)
          store.closeRecordStore();
      }
      catch (Exception closeError)
      {
      }
    }
    return false;
  }

  /**
   * Draws the bottom panel with animated arrows, a details box for the selected page, the
   * countdown header, an optional ticker strip, and one dot per page. Needs parsed tour data and
   * progress arrays.
   */
  public final void paint(Graphics g)
  {
    int panelWidth = panelImage.getWidth();
    int panelHeight = panelImage.getHeight();
    // The panel is centred horizontally and sits 20 px above the bottom of the clip.
    int panelX = (g.getClipWidth() - panelWidth) / 2;
    int panelY = g.getClipHeight() - panelHeight - 20;

    g.setColor(0);
    g.fillRect(0, panelY + 12, g.getClipWidth(), panelHeight + 20 - 12);
    g.setColor(1184274);
    g.drawLine(0, panelY + 12, g.getClipWidth(), panelY + 12);
    // Seconds until expiry; with expiryTime 1300 and now 1250 this gives 50, and zero or less
    // shows the expired label.
    int secondsLeft = (int)(expiryTime - new Date().getTime() / 1000L);
    int headerOffset = 0;
    // The header grows by 10 px to make room for the 12 px ticker strip when a live message or a
    // positive userScore is present.
    if (((message == null) || (message.length() <= 0) || (secondsLeft <= 0)) && (userScore <= 0))
      headerOffset = 0;
    else {
      headerOffset = 10;
    }
    int headerHeight = headerOffset + 25;
    g.setColor(0);
    g.fillRect(0, 0, g.getClipWidth(), headerHeight);
    // Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every image here.
    g.drawImage(panelImage, panelX, panelY, 20);
    // The arrows move toward the panel as arrowOffset grows; handleClick repeats these positions
    // for hit testing.
    g.drawImage(arrowFlippedImage, panelX + panelWidth + 5 - (int)arrowOffset, panelY + 5, 20);
    g.drawImage(arrowImage, panelX - 5 - arrowImage.getWidth() + (int)arrowOffset, panelY + 5, 20);

    panelY += 5;
    UiResources.blackFont.drawBytes(g, UiResources.getKeyGlyph(161 + pageKinds[selectedPage]), (g.getClipWidth() - UiResources.blackFont.textWidth(UiResources.getKeyGlyph(161 + pageKinds[selectedPage]))) / 2, panelY);
    int boxWidth = 0;
    boxWidth = g.getClipWidth() > 200 ? 140 : 128;
    // Centres the box under the selected page's dot. With width 240, 4 pages, page 3 and a 140 px
    // box: 180 + 30 - 70 = 140, then the right-edge clamp moves it to 240 - 140 - 8 = 92.
    int boxX = selectedPage * g.getClipWidth() / pageCount + g.getClipWidth() / pageCount / 2 - boxWidth / 2;

    if (boxX < 10)
      boxX = 10;
    if (boxX + boxWidth + 8 > g.getClipWidth()) {
      boxX = g.getClipWidth() - boxWidth - 8;
    }

    int boxHeight = 82;

    g.setColor(5658198);
    g.fillRect(boxX - 3, headerHeight - 1, boxWidth - 2, boxHeight);
    g.setColor(0);
    g.drawRect(boxX - 4, headerHeight - 2, boxWidth, boxHeight + 2);
    g.drawRect(boxX - 3, headerHeight - 1, boxWidth - 2, boxHeight);
    boxWidth -= 12;
    boxX += 2;
    int lineY = headerHeight + 8;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(160), boxX, lineY);
    UiResources.baseFont.drawString(g, pageTitles[selectedPage], boxX + boxWidth - UiResources.baseFont.stringWidth(pageTitles[selectedPage]), lineY);
    lineY += 12;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(165), boxX, lineY);
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(76 + pageTypes[selectedPage]), boxX + boxWidth - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(76 + pageTypes[selectedPage])), lineY);
    lineY += 12;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(57), boxX, lineY);
    UiResources.baseFont.drawNumber(g, pageValues[selectedPage], boxX + boxWidth - UiResources.baseFont.numberWidth(pageValues[selectedPage]), lineY);
    lineY += 12;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(71 + pageKinds[selectedPage]), boxX, lineY);
    // Kinds 0 and 1 show the page score as a clock value; other kinds show a plain number.
    if (pageKinds[selectedPage] < 2)
    {
      UiResources.baseFont.drawClock(g, (long)pageScores[selectedPage], boxX + boxWidth - UiResources.baseFont.clockWidth((long)pageScores[selectedPage]), lineY);
    }
    else
    {
      UiResources.baseFont.drawNumber(g, pageScores[selectedPage], boxX + boxWidth - UiResources.baseFont.numberWidth(pageScores[selectedPage]), lineY);
    }
    lineY += 12;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(164), boxX, lineY);
    // With no attempts, attempts and points show the same placeholder glyph instead of numbers.
    if (pageAttempts[selectedPage] > 0) {
      UiResources.baseFont.drawNumber(g, pageAttempts[selectedPage], boxX + boxWidth - UiResources.baseFont.numberWidth(pageAttempts[selectedPage]) - 3, lineY);

      UiResources.baseFont.drawString(g, ".", boxX + boxWidth - 3, lineY);
    }
    else {
      UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(174), boxX + boxWidth - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(174)), lineY);
    }
    lineY += 12;
    UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(194), boxX, lineY);
    if (pageAttempts[selectedPage] > 0) {
      StringBuffer buffer = new StringBuffer();

      String pointsText = buffer.append(pagePoints[selectedPage]).append(" PTS").toString();
      UiResources.baseFont.drawString(g, pointsText, boxX + boxWidth - UiResources.baseFont.stringWidth(pointsText), lineY);
    } else {
      UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(174), boxX + boxWidth - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(174)), lineY);
    }
    // Label and countdown are centred together as one unit; when the timer is inactive, the
    // placeholder glyph takes the countdown's place.
    if (secondsLeft > 0) {
      int labelWidth = UiResources.baseFont.textWidth(UiResources.getKeyGlyph(168));
      int countdownWidth = UiResources.baseFont.durationWidth(secondsLeft);
      int labelX = (g.getClipWidth() - labelWidth - countdownWidth) / 2;
      UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(168), labelX, headerOffset + 8);

      if (timerActive) {
        UiResources.baseFont.drawDuration(g, secondsLeft, labelX + labelWidth, headerOffset + 8);
      }
      else {
        UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(174), labelX + labelWidth, headerOffset + 8);
      }
    }
    else {
      UiResources.baseFont.drawBytes(g, UiResources.getKeyGlyph(169), (g.getClipWidth() - UiResources.baseFont.textWidth(UiResources.getKeyGlyph(169))) / 2, headerOffset + 8);
    }
    // Ticker example: message "M" and userName "U" build "   |   M", then "U   |   M", then "   |
    // U   |   M". The leading separator divides repeated copies when the text scrolls.
    if (((message != null) && (message.length() > 0)) || (userName.length() > 0))
    {
      g.setColor(16777215);
      g.fillRect(0, 0, g.getClipWidth(), 12);

      String ticker = message;

      if (message.length() > 0) {
        ticker = new StringBuffer().append("   |   ").append(ticker).toString();
      }
      if (userName.length() > 0) {
        ticker = new StringBuffer().append(userName).append(ticker).toString();
        if (message.length() > 0) {
          ticker = new StringBuffer().append("   |   ").append(ticker).toString();
        }

      }

      int tickerWidth = UiResources.blackFont.stringWidth(ticker);
      int tickerX = (g.getClipWidth() - tickerWidth) / 2;

      // wrap the scroll position so the text repeats seamlessly
      for (; scrollX < 0.0F; scrollX += tickerWidth);
      // Two copies drawn one tickerWidth apart cover the screen, since scrollX is kept in [0,
      // tickerWidth); text that fits is simply centred.
      if (tickerWidth > g.getClipWidth()) {
        int scrollPos = (int)scrollX;
        UiResources.blackFont.drawString(g, ticker, scrollPos, 2);
        UiResources.blackFont.drawString(g, ticker, scrollPos - tickerWidth, 2);
      }
      else
      {
        UiResources.blackFont.drawString(g, ticker, tickerX, 2);
      }
    }
    // Dots use the same page-width formula as the details box, so the box sits under the filled
    // dot.
    for (int page = 0; page < pageCount; page++) {
      g.drawImage(page == selectedPage ? dotFilledImage : dotEmptyImage, page * g.getClipWidth() / pageCount + g.getClipWidth() / pageCount / 2 - dotEmptyImage.getWidth() / 2, headerHeight - 6, 20);
    }
  }

  /**
   * Returns true when a tap falls near either arrow and pages accordingly: the right, mirrored
   * arrow goes forward and the left goes back. Hit boxes extend 50 px sideways and 15 px
   * vertically around the drawn arrow.
   */
  public final boolean handleClick(int x, int y)
  {
    int panelWidth = panelImage.getWidth();
    int panelHeight = panelImage.getHeight();
    // Uses UiResources.offsetX and offsetY as the screen size to rebuild the panel position that
    // paint derives from the clip.
    int panelX = (UiResources.offsetX - panelWidth) / 2;
    int panelY = UiResources.offsetY - panelHeight - 20;
    int arrowX = panelX + panelWidth + 5 - (int)arrowOffset;
    int arrowY = panelY + 5;

    if ((x > arrowX - 50) && 
      (x < arrowX + arrowImage.getWidth() + 50) && 
      (y > arrowY - 15) && 
      (y < arrowY + arrowImage.getHeight() + 15)) {
      nextPage();
      return true;
    }

    // Same arrowY is reused, as both arrows share a row in paint.
    arrowX = panelX - 5 - arrowImage.getWidth() + (int)arrowOffset;
    if ((x > arrowX - 50) && 
      (x < arrowX + arrowImage.getWidth() + 50) && 
      (y > arrowY - 15) && 
      (y < arrowY + arrowImage.getHeight() + 15)) {
      previousPage();
      return true;
    }
    return false;
  }

  public final InputStream getPageStream() {
    return new ByteArrayInputStream(pageStreams[selectedPage]);
  }

  public final void nextPage() {
    selectedPage = ((selectedPage + 1) % pageCount);
  }

  /**
   * Adding pageCount keeps the value non-negative: with 4 pages, page 0 goes to (0 - 1 + 4) % 4 =
   * 3.
   */
  public final void previousPage() {
    selectedPage = ((selectedPage - 1 + pageCount) % pageCount);
  }

  public final int getPageValue() {
    return pageValues[selectedPage];
  }

  public final int getPageType() {
    return pageTypes[selectedPage];
  }

  public final byte[] getPageData() {
    return pageData[selectedPage];
  }

  public final int getPageKind() {
    return pageKinds[selectedPage];
  }

  public final int getPageKindAt(int idx) {
    return pageKinds[idx];
  }

  /**
   * Records a finished run for the selected page and saves at once. If the tour revision changed
   * since progress was tied to it, all page scores are cleared first.
   */
  public final void applyScore(RaceScreen2 score)
  {
    if (savedRevision >= 0)
    {
      if (savedRevision != serverRevision)
      {
        for (int page = 0; page < pageScores.length; page++) {
          pageScores[page] = 0;
        }
        savedRevision = serverRevision;
      }
    }
    else {
      savedRevision = serverRevision;
    }
    // RaceScreen2.newRaceRecord receives the stored score and returns the value kept for this
    // page.
    pageScores[selectedPage] = score.newRaceRecord(pageScores[selectedPage]);
    saveProgress();
  }

  public final int getPageScore()
  {
    return pageScores[selectedPage];
  }

  /**
   * A non-positive expiryTime means no deadline, so the result is false until a tour sets one.
   */
  public final boolean isExpired()
  {
    if (expiryTime > 0L)
    {
      long remaining = expiryTime - (int)(new Date().getTime() / 1000L);

      if (remaining < 0L) {
        return true;
      }
    }

    return false;
  }

  public final String getBonusName(int idx)
  {
    return bonusNames[idx];
  }

  public final int getBonusScore(int idx) {
    return bonusScores[idx];
  }

  /**
   * Sub-item lists are per page and were filled by parseProgress or loadProgress; indices must be
   * below getSubItemCount(page).
   */
  public final String getSubItemName(int page, int sub) {
    return subItemNames[page][sub];
  }

  public final int getSubItemId(int page, int sub) {
    return subItemIds[page][sub];
  }

  public final int getSubItemCount(int page) {
    return subItemIds[page].length;
  }

  public final int getTotalScore() {
    return totalScore;
  }

  public final int getMaxScore() {
    return maxScore;
  }

  public final int getBonusCount() {
    return bonusCount;
  }

  public final int getPageCount() {
    return pageCount;
  }

  public final int getScoreAt(int idx) {
    return pageScores[idx];
  }

  public final int getAttemptsAt(int idx) {
    return pageAttempts[idx];
  }

  public final int getPointsAt(int idx) {
    return pagePoints[idx];
  }
}
