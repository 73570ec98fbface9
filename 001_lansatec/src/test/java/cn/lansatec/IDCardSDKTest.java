/*
 * Robolectric tests that push NV21 frames through IDCardSDK and check both callbacks: the
 * per-frame image callback and the recognition result with its return code. setUp registers the
 * callbacks before creating the recogniser, and tearDown destroys it, so each test starts with no
 * run of frames. push passes flag 1 for a front and 0 for a back, then waits until _times has
 * grown and _lock is free. Scores are card area over the guide box's 56000.
 */
package cn.lansatec;

import static cn.lansatec.Frames.GUIDE;
import static cn.lansatec.Frames.H;
import static cn.lansatec.Frames.W;
import static cn.lansatec.Frames.card;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.lansatec.jni.IDCardImg;
import cn.lansatec.jni.IDFaceImg;
import cn.lansatec.jni.IdCardInfo;
import cn.lansatec.jni.callback.IDCardImgCallback;
import cn.lansatec.jni.callback.IDCardInfoCallback;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardSDKTest {

    /**
     * The lines come in the order name, gender, race, birth, address and id, and the first test
     * expects each one back in its field.
     */
    static final String FRONT = "张三\n男\n汉\n1990年1月1日\n广东省深圳市南山区科技园路1号\n440305199001011234";

    private final List<IDCardImg> imgs = new CopyOnWriteArrayList<>();
    private final List<IDCardImg> oks = new CopyOnWriteArrayList<>();
    private final List<Object[]> infos = new CopyOnWriteArrayList<>();
    /**
     * Stores info, face and return code as one array, so the tests read them at indexes 0, 1 and
     * 2.
     */
    private final IDCardInfoCallback infoCallback = (info, face, ret) -> infos.add(new Object[]{info, face, ret});
    private Context app;
    private IDCardSDK sdk;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        sdk = IDCardSDK.getInstance(app);
        sdk.cwIDCardImgCallback(new IDCardImgCallback() {
            @Override
            public void IDCardImg(IDCardImg idCardImg) {
                imgs.add(idCardImg);
            }

            @Override
            public void IDCardDetectOk(IDCardImg idCardImg) {
                oks.add(idCardImg);
            }
        });
        sdk.cwIDCardInfoCallback(infoCallback);
        assertEquals(0, sdk.cwCreateIdCardRecog(app, "licence"));
    }

    @After
    public void tearDown() {
        sdk.cwDestroyIdCardRecog();
    }

    private void push(byte[] frame, int flag) throws InterruptedException {
        int before = sdk._times;
        sdk.cwPushFrame(frame, W, H, 4, flag, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3]);
        Frames.await(() -> sdk._times > before && !sdk._lock.isLocked());
    }

    @Test
    public void frontFramesGiveTheCardsFieldsAndFace() throws Exception {
        // Creating the recogniser leaves both model folders under the app's files directory.
        assertTrue(new File(app.getFilesDir(), "idcard_model/xqda_pca.bin").exists());
        assertTrue(new File(app.getFilesDir(), "cardfront_model/IdDetModel.bin").exists());

        push(card(260, 160, FRONT), 1);

        assertEquals(1, imgs.size());
        // socre is 260 * 160 / 56000 = 0.743.
        assertEquals(0.743f, imgs.get(0).socre, 0.001f);
        assertEquals(1, oks.size());
        assertEquals(1, infos.size());
        IdCardInfo info = (IdCardInfo) infos.get(0)[0];
        assertArrayEquals(new String[]{"张三", "男", "汉", "1990年1月1日", "广东省深圳市南山区科技园路1号", "440305199001011234", "广东省", "深圳市"},
                new String[]{info.getName(), info.getGender(), info.getRace(), info.getBirth(), info.getAddress(), info.getId(), info.getProvince(), info.getCity()});
        IDFaceImg face = (IDFaceImg) infos.get(0)[1];
        // The face's byte count equals its width times its height, 86 * 160.
        assertEquals(86, face.Idcard_width);
        assertEquals(160, face.Idcard_height);
        assertEquals(86 * 160, face.FaceImgData.length);
        assertEquals(0, infos.get(0)[2]);

        // With no image callback set, frames still reach recognition and the result callback.
        sdk.cwIDCardImgCallback(null); // the result callback alone
        push(card(260, 160, FRONT), 1);
        assertEquals("张三", ((IdCardInfo) infos.get(1)[0]).getName());
    }

    @Test
    public void backFramesGiveAuthorityAndValidityWithoutFace() throws Exception {
        // Flag 0 reads the back: the first text line becomes the authority, and the dates are
        // split at the dash.
        push(card(260, 160, "深圳市公安局南山分局\n2015.01.01-2035.01.01"), 0);

        assertEquals(1, infos.size());
        IdCardInfo info = (IdCardInfo) infos.get(0)[0];
        assertEquals("深圳市公安局南山分局", info.getAuthority());
        assertEquals("2015.01.01", info.getValiddate1());
        assertEquals("2035.01.01", info.getValiddate2());
        assertNull(info.getName());
        assertNull(infos.get(0)[1]);
        assertEquals(0, infos.get(0)[2]);
    }

    @Test
    public void oneStillImageIsDetectedThenRecognised() {
        // cwDetectIdCard handles one still frame, and the asserts follow without push's wait; flag
        // 1 marks the detected image as a front.
        assertEquals(0, sdk.cwDetectIdCard(card(260, 160, FRONT), W, H, 4, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3], 0));
        IDCardImg img = imgs.get(0);
        assertEquals(1, img.flag);

        // The detected image, with its own width and height, goes straight to recognition as a
        // front.
        assertEquals(0, sdk.cwDoIdcardRecog(1, img.ImgData, img.detect_width, img.detect_height, 4));
        assertEquals("440305199001011234", ((IdCardInfo) infos.get(0)[0]).getId());
    }

    @Test
    public void threeFramesInTheMidBandPickTheBestAndALowerFrameBreaksTheRun() throws Exception {
        push(card(240, 154, FRONT), 1); // 0.66
        // 0.36 ends the run, so the 0.66 frame before it is dropped.
        push(card(200, 100, FRONT), 1); // 0.36: breaks the run
        push(card(240, 159, FRONT), 1); // 0.68
        push(card(240, 154, FRONT), 1); // 0.66
        assertEquals(0, oks.size());

        push(card(240, 156, FRONT), 1); // 0.67: third of the run

        assertEquals(1, oks.size());
        // The chosen frame is the best of 0.68, 0.66 and 0.67, which is the card 159 rows high.
        assertEquals(159, oks.get(0).detect_height);
        assertEquals("张三", ((IdCardInfo) infos.get(0)[0]).getName());
    }

    @Test
    public void cardsOutsideTheGuideAreNotRecognisedAndPortraitFramesAreTurned() throws Exception {
        // The card ends at x 310, past the guide at 300, so right is 0 and nothing reaches
        // recognition.
        push(card(30, 30, 280, 160, FRONT), 1); // right edge past the guide box
        assertArrayEquals(new int[]{1, 1, 0, 1}, new int[]{imgs.get(0).left, imgs.get(0).top, imgs.get(0).right, imgs.get(0).bottom});
        assertEquals(0, oks.size());
        assertEquals(0, infos.size());

        // a 320 x 240 buffer that, turned clockwise (not counter-clockwise), is a 240 x 320 frame
        // with the card in its guide box
        byte[] raw = card(30, 19, 260, 160, "");
        // Orientation 1 turns the buffer clockwise first and orientation 0 takes it as it is, so
        // imgs.get(1) is the turned frame and imgs.get(2) the unturned one.
        for (int orientation = 1; orientation >= 0; orientation--) {
            int before = sdk._times;
            sdk.cwPushFrame(raw, H, W, 4, 1, 20, 20, 220, 300, orientation);
            Frames.await(() -> sdk._times > before && !sdk._lock.isLocked());
        }
        IDCardImg turned = imgs.get(1);
        // Turned, the card spans columns 61 to 220 and rows 30 to 289, inside the 20,20,220,300
        // box, and it is 160 wide and 260 high.
        assertArrayEquals(new int[]{1, 1, 1, 1, 160, 260}, new int[]{turned.left, turned.top, turned.right, turned.bottom, turned.detect_width, turned.detect_height});
        assertEquals(0, imgs.get(2).right);
    }

    @Test
    public void destroyStopsTheWorkerAndANewCreateWorks() throws Exception {
        assertEquals(Frames.VERSION, sdk.cwGetVersion());
        push(card(240, 154, FRONT), 1); // 0.66
        push(card(240, 159, FRONT), 1); // 0.68: two frames of a run
        // Destroying the recogniser drops the two-frame run, and later frames give no image
        // callback within 100 ms.
        sdk.cwDestroyIdCardRecog();
        imgs.clear();
        sdk.cwPushFrame(card(260, 160, FRONT), W, H, 4, 1, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3]);
        Thread.sleep(100);
        assertEquals(0, imgs.size());

        assertEquals(0, sdk.cwCreateIdCardRecog(app, "licence"));
        sdk.cwIDCardInfoCallback(infoCallback);
        push(card(240, 156, FRONT), 1); // 0.67: the first of a new run, not the third
        assertEquals(0, oks.size());
        push(card(260, 160, FRONT), 1);
        assertEquals("张三", ((IdCardInfo) infos.get(0)[0]).getName());
    }
}
