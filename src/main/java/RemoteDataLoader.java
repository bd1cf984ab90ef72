/*
 * Downloads data lists and their row images from a remote service on a background thread and
 * passes each decoded result to the shared network client. run picks one request sequence from
 * GameController.mode and its flags. Each step builds key/value parameters, fetches over the proxy
 * or the direct URL, decodes the bytes as UTF-8 and checks the text. Text that passes is stored in
 * a numbered slot and its rows' icons are fetched through loadIcons; text that fails stores an
 * empty string. The static arrays are shared across instances, and loadIcons reads them as row
 * metadata. Whatever happens, run ends by clearing NetworkClient.busy and setting state 1.
 */
import java.util.Vector;

public final class RemoteDataLoader implements Runnable
{
    /**
     * Per-row image buffers reused by loadIcons; each is assigned just before it is read, so no
     * value carries over from an earlier row.
     */
    private byte[] iconData     = null;
    private byte[] hoverIconData = null;
    /**
     * Hold the decoded text of the latest response of each request kind; each is set to "" before
     * decoding, so a failed fetch leaves an empty string instead of older text.
     */
    private String firstResult;
    private String secondResult;
    private String thirdResult;
    private String fourthResult;
    private String fifthResult;
    private String sixthResult;
    /**
     * Item ids read by the extended branch of run, which sends one icon request per entry; within
     * this class they are only read or cleared.
     */
    public static String[] itemIds;
    public static String[] cachedNames;
    /**
     * Read by loadIcons: index 0 is sent as the "ca" value and index 6 must hold the row count as
     * a decimal string. run declares local arrays with the same name that shadow this field, so
     * run reaches it through the class name.
     */
    public static String[] requestParams = new String[8];
    public static int      retryCount    = 0;
    public static int      fetchStatus   = 0;
    /**
     * Each entry is a Vector whose element 0 is itself a Vector of strings: a type code at 0, an
     * icon id at 2 and an overlay id at 3, where "-1" marks a missing id.
     */
    public static Vector[] itemRows;
    /**
     * A new list is made for each row that has images, so each storeIcons call gets its own
     * Vector.
     */
    private Vector         imageList;
    /**
     * Reset to null at the start of every row, so one row's overlay is never stored with the next
     * row.
     */
    private byte[]         overlayData   = null;
    
    /**
     * Runs at most one of four request sequences; when mode is neither 1 nor 3 it sends no request
     * and goes straight to the closing steps. Every fetched response follows the same pattern:
     * decode it, test it with checkResponse, store it, and load icons only on success. Any
     * exception ends the sequence early, and the remaining requests are skipped.
     */
    public final void run()
    {
        try
        {
            // The storage flag used in this branch, !showErrors || preferOnline || !cacheValid,
            // always evaluates to true here, because the entry condition already requires
            // preferOnline or !cacheValid.
            if (GameController.mode == 1 && (GameController.preferOnline || !GameController.cacheValid))
            {
                byte[] temp = null;
                // The "-1" request fills slot 8 and icon set 2; the "0" request that follows fills
                // slot 7 and icon set 1.
                String[] requestParams = buildRequestParams(NetworkClient.channelIds[0], "-1");
                // With transport 1 the request goes through the client's proxy method with
                // proxyBase; otherwise it uses the static fetch with baseUrl. prepareNetwork is
                // called before every request on both paths.
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    temp = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    temp = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                firstResult = "";
                if (temp != null)
                {
                    firstResult = new String(temp, "UTF-8");
                }
                // When the check fails, the slot is overwritten with "" so stale data does not
                // remain, and no icons are requested for it.
                if (GameController.networkClient.checkResponse(firstResult, false, true))
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, firstResult, 8);
                    loadIcons(2, !GameController.showErrors || GameController.preferOnline || !GameController.cacheValid);
                }
                else
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, "", 8);
                }
                
                // Same channel id as the first request, but with "0" as the "oi" value.
                requestParams = buildRequestParams(NetworkClient.channelIds[0], "0");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    temp = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    temp = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                secondResult = "";
                if (temp != null)
                {
                    secondResult = new String(temp, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(secondResult, false, true))
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, secondResult, 7);
                    loadIcons(1, !GameController.showErrors || GameController.preferOnline || !GameController.cacheValid);
                }
                else
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, "", 7);
                }
            }
            else if (GameController.mode == 1 && GameController.extended)
            {
                // This branch is reached only when preferOnline is false and cacheValid is true,
                // so the storage flag reduces to !showErrors.
                byte tempArray[] = null;
                // Uses "0" for both the channel and the "oi" value, fills slot 6 and icon set 0.
                // It is also the only checkResponse call that passes true as the second argument.
                String[] requestParams = buildRequestParams("0", "0");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    tempArray = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    tempArray = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                fourthResult = "";
                if (tempArray != null)
                {
                    fourthResult = new String(tempArray, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(fourthResult, true, true))
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, fourthResult, 6);
                    loadIcons(0, !GameController.showErrors || GameController.preferOnline || !GameController.cacheValid);
                }
                else
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, "", 6);
                }
                // Collects one image per itemIds index. insertElementAt at i acts as an append
                // because the vector size equals i at that point, and null results are inserted
                // too, so positions stay aligned with itemIds.
                Vector tempVector = new Vector();
                // If itemIds is null, this throws and the catch block ends the load.
                for (int i = 0; i < itemIds.length; i++)
                {
                    requestParams = new String[] {
                        "cn", GameController.channelName, "ca", RemoteDataLoader.requestParams[0], "in", itemIds[i], "w", GameController.widthParam, "h", GameController.heightParam
                    };
                    byte[] imageData = null;
                    if (GameController.transport == 1)
                    {
                        NetworkClient client = GameController.networkClient;
                        GameController.prepareNetwork();
                        imageData = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.iconPath, requestParams, false), "");
                    }
                    else
                    {
                        GameController.prepareNetwork();
                        imageData = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.iconPath, requestParams, false), "");
                    }
                    tempVector.insertElementAt(imageData, i);
                }
                
                // An empty id list skips storeRows. Its flag, !showErrors || preferOnline, reduces
                // to !showErrors in this branch.
                if (itemIds.length != 0)
                {
                    GameController.networkClient.storeRows(tempVector, !GameController.showErrors || GameController.preferOnline);
                }
                
                // These two requests use the static requestParams[0] as the channel instead of
                // channelIds[0], and they fill slots 8 and 7 in the same order as the first
                // branch.
                requestParams = buildRequestParams(RemoteDataLoader.requestParams[0], "-1");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    tempArray = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    tempArray = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                sixthResult = "";
                if (tempArray != null)
                {
                    sixthResult = new String(tempArray, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(sixthResult, false, true))
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, sixthResult, 8);
                    loadIcons(2, !GameController.showErrors || GameController.preferOnline || !GameController.cacheValid);
                }
                else
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, "", 8);
                }
                
                requestParams = buildRequestParams(RemoteDataLoader.requestParams[0], "0");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    tempArray = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    tempArray = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                fifthResult = "";
                if (tempArray != null)
                {
                    fifthResult = new String(tempArray, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(fifthResult, false, true))
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, fifthResult, 7);
                    loadIcons(1, !GameController.showErrors || GameController.preferOnline || !GameController.cacheValid);
                }
                else
                {
                    GameController.networkClient.storeField(!GameController.showErrors || GameController.preferOnline || !GameController.cacheValid, "", 7);
                }
            }
            else if (GameController.mode == 1 && !GameController.extended)
            {
                // Sends the same two requests as the first branch, but the storage flag here is
                // showErrors itself.
                byte[] data = null;
                String[] requestParams = buildRequestParams(NetworkClient.channelIds[0], "-1");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    data = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    data = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                firstResult = "";
                if (data != null)
                {
                    firstResult = new String(data, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(firstResult, false, true))
                {
                    GameController.networkClient.storeField(GameController.showErrors, firstResult, 8);
                    loadIcons(2, GameController.showErrors);
                }
                else
                {
                    GameController.networkClient.storeField(GameController.showErrors, "", 8);
                }
                requestParams = buildRequestParams(NetworkClient.channelIds[0], "0");
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    data = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    data = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                secondResult = "";
                if (data != null)
                {
                    secondResult = new String(data, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(secondResult, false, true))
                {
                    GameController.networkClient.storeField(GameController.showErrors, secondResult, 7);
                    loadIcons(1, GameController.showErrors);
                }
                else
                {
                    GameController.networkClient.storeField(GameController.showErrors, "", 7);
                }
            }
            else if (GameController.mode == 3)
            {
                byte[] imageData = null;
                // Mode 3 sends a single request with channelIds[1] as the "oi" value, storing the
                // result in slot 9 and icon set 3.
                String[] requestParams = buildRequestParams(NetworkClient.channelIds[0], NetworkClient.channelIds[1]);
                if (GameController.transport == 1)
                {
                    NetworkClient client = GameController.networkClient;
                    GameController.prepareNetwork();
                    imageData = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.infoPath, requestParams, false), "");
                }
                else
                {
                    GameController.prepareNetwork();
                    imageData = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.infoPath, requestParams, false), "");
                }
                thirdResult = "";
                if (imageData != null)
                {
                    thirdResult = new String(imageData, "UTF-8");
                }
                if (GameController.networkClient.checkResponse(thirdResult, false, true))
                {
                    GameController.networkClient.storeField(GameController.showErrors, thirdResult, 9);
                    loadIcons(3, GameController.showErrors);
                }
                else
                {
                    GameController.networkClient.storeField(GameController.showErrors, "", 9);
                }
            }

            // dataReady is set even when every response failed its check.
            GameController.dataReady = true;
            // In mode 1, advanceSession runs at most twice over the object's lifetime: with
            // loadAttempts at 0 or 1 it increments and advances, and at 2 it stops.
            if (GameController.mode == 1 && GameController.loadAttempts < 2)
            {
                GameController.loadAttempts++;
                NetworkClient.advanceSession();
            }
            NetworkClient.busy = false;
            GameController.prepareNetwork();
            GameController.setState(1);
        }
        catch (Exception exception)
        {
            // Repeats the closing steps without the attempt counter, so a failed load neither
            // counts an attempt nor advances the session. It also handles
            // UnsupportedEncodingException from decoding and NumberFormatException or
            // NullPointerException from loadIcons.
            GameController.dataReady = true;
            NetworkClient.busy = false;
            GameController.prepareNetwork();
            GameController.setState(1);
        }
    }
    
    /**
     * After this call requestParams is null, not an empty eight-slot array, so loadIcons and the
     * extended branch of run throw until the arrays are assigned again.
     */
    public static void clearCache()
    {
        itemIds = null;
        cachedNames = null;
        requestParams = null;
        itemRows = null;
    }
    
    // Fetches the icon (and optional overlay) of every row and hands them to the network client.
    private void loadIcons(int index, boolean flag)
    {   
        // The row count comes from params[6]; for example "3" processes rows 0 to 2. itemRows must
        // therefore have at least that many entries, and a non-numeric value throws
        // NumberFormatException out to run's catch block.
        String[] params = requestParams;
        int numRows = Integer.parseInt(params[6]);
        
        for (int i = 0; i < numRows; i++)
        {
            Vector vector = new Vector();
            vector = (Vector)itemRows[i].elementAt(0);
            overlayData = null;
            
            // The type code is parsed and unboxed for the switch. Rows with a code other than 1 or
            // 2 fetch nothing.
            switch (Integer.valueOf((String)vector.elementAt(0)))
            {
                case 2:
                    byte[] tempData = null;
                    // Case 2 sends the icon request without first checking element 2 for "-1".
                    String[] reqParams = {
                        "cn", GameController.channelName, "ca", params[0], "ii", (String)vector.elementAt(2), 
                        "w", GameController.widthParam, "h", GameController.heightParam
                    };
                    if (GameController.transport == 1)
                    {
                        NetworkClient client = GameController.networkClient;
                        GameController.prepareNetwork();
                        tempData = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.iconPath, reqParams, false), "");
                    }
                    else
                    {
                        GameController.prepareNetwork();
                        tempData = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.iconPath, reqParams, false), "");
                    }
                    hoverIconData = tempData;
                    // The overlay is fetched only when element 3 holds a real id.
                    if (!vector.elementAt(3).equals("-1"))
                    {
                        String[] tempParams = {
                            "cn", GameController.channelName, "ca", params[0], "ai", (String)vector.elementAt(3), 
                            "w", GameController.widthParam, "h", GameController.heightParam
                        };
                        if (GameController.transport == 1)
                        {
                            NetworkClient client = GameController.networkClient;
                            GameController.prepareNetwork();
                            overlayData = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.iconPath, tempParams, false), "");
                        }
                        else
                        {
                            GameController.prepareNetwork();
                            overlayData = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.iconPath, tempParams, false), "");
                        }
                    }
                    // A row whose fetches all returned null is not stored at all.
                    if (hoverIconData != null || overlayData != null)
                    {
                        imageList = new Vector();
                        if (hoverIconData != null)
                        {
                            imageList.addElement(hoverIconData);
                        }
                        if (overlayData != null)
                        {
                            imageList.addElement(overlayData);
                        }
                        // Only row 0 passes true. If row 0 produced no image, no call in this pass
                        // carries true.
                        if (i == 0)
                        {
                            GameController.networkClient.storeIcons(flag, index, true, imageList);
                        }
                        else
                        {
                            GameController.networkClient.storeIcons(flag, index, false, imageList);
                        }
                    }
                    break;

                case 1:
                    // Case 1 skips the whole row, overlay included, when the icon id is "-1".
                    if (!vector.elementAt(2).equals("-1"))
                    {
                        String[] tempParams2 = {
                            "cn", GameController.channelName, "ca", params[0], "ii", (String)vector.elementAt(2), 
                            "w", GameController.widthParam, "h", GameController.heightParam
                        };
                        byte[] tempImage = null;
                        if (GameController.transport == 1)
                        {
                            NetworkClient client = GameController.networkClient;
                            GameController.prepareNetwork();
                            tempImage = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.iconPath, tempParams2, false), "");
                        }
                        else
                        {
                            GameController.prepareNetwork();
                            tempImage = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.iconPath, tempParams2, false), "");
                        }
                        iconData = tempImage;
                        if (!vector.elementAt(3).equals("-1"))
                        {
                            String[] tempParams3 = {
                                "cn", GameController.channelName, "ca", params[0], "ai", (String)vector.elementAt(3), 
                                "w", GameController.widthParam, "h", GameController.heightParam
                            };
                            if (GameController.transport == 1)
                            {
                                NetworkClient client = GameController.networkClient;
                                GameController.prepareNetwork();
                                overlayData = client.fetchProxy(GameController.buildUrl(NetworkClient.proxyBase + GameController.iconPath, tempParams3, false), "");
                            }
                            else
                            {
                                GameController.prepareNetwork();
                                overlayData = NetworkClient.fetch(GameController.buildUrl(NetworkClient.baseUrl + GameController.iconPath, tempParams3, false), "");
                            }
                        }
                        if (iconData != null || overlayData != null)
                        {
                            imageList = new Vector();
                            if (iconData != null)
                            {
                                imageList.addElement(iconData);
                            }
                            if (overlayData != null)
                            {
                                imageList.addElement(overlayData);
                            }
                            if (i == 0)
                            {
                                GameController.networkClient.storeIcons(flag, index, true, imageList);
                            }
                            else
                            {
                                GameController.networkClient.storeIcons(flag, index, false, imageList);
                            }
                        }
                    }
                    break;
            }
        }
    }
    
    /**
     * Builds alternating key/value pairs, eight pairs in all, with countIndex sent under "oi". The
     * GameController values are read at each call, so later calls pick up any changes.
     */
    private static String[] buildRequestParams(String channelId, String countIndex)
    {
        return new String[] {
            "cn", GameController.channelName, "s", NetworkClient.serviceIds[0], "ca", channelId, "oi", countIndex, 
            "v", "189722", "w", GameController.widthParam, "h", GameController.heightParam, "ci", GameController.clientInfo
        };
    }
}
