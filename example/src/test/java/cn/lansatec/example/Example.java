/*
 * Runs the SDK end to end as an app would. It starts logging and the system monitor, reads the
 * front and back of an ID card, then reads a bank card from synthetic camera frames. When the
 * log.server system property is set, it also uploads the log files. card builds each frame, and
 * pushUntilAnswered pushes it repeatedly until a result callback releases the shared semaphore.
 * The licence, card texts and server come from system properties with built-in defaults.
 */
package cn.lansatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import cn.lansatec.BankOcrSDK;
import cn.lansatec.IDCardSDK;
import cn.lansatec.jni.BankCardInfo;
import cn.lansatec.jni.IDCardImg;
import cn.lansatec.jni.IDFaceImg;
import cn.lansatec.jni.IdCardInfo;
import cn.lansatec.jni.callback.BankCardCallback;
import cn.lansatec.jni.callback.IDCardImgCallback;
import cn.lansatec.logger.LoggerManager;
import cn.lansatec.logger.LoggerUtils;
import cn.lansatec.logger.config.LogConfig;
import cn.lansatec.logger.http.UploadLogFile;
import cn.lansatec.logger.log.LogFileController;
import cn.lansatec.logger.log.LogSave;
import cn.lansatec.logger.service.SysService;
import cn.lansatec.logger.utils.SingleThreadPools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it; Robolectric stands in for the device, and the camera frames are
 * painted by the cwocr stand-in's rules. No assertions: it prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The frame size and the guide box (left, top, right, bottom) are passed with every push. The
     * card drawn at columns 30 to 289 and rows 30 to 189 lies inside the box.
     */
    static final int W = 320, H = 240;
    static final int[] GUIDE = {20, 20, 300, 220};

    /** A 260 x 160 card inside the guide box, its text at the start of its top row. */
    static byte[] card(String text) {
        // Sized as a 4:2:0 frame: W*H luma bytes followed by half as many chroma bytes,
        // 320*240*3/2 = 115200 in all.
        byte[] frame = new byte[W * H * 3 / 2];
        // Only the luma plane gets the dark background of 16; the chroma bytes stay zero.
        Arrays.fill(frame, 0, W * H, (byte) 16);
        for (int row = 30; row < 190; row++) {
            // Rows 30 to 189 get luma 200 from column 30 to 289, giving a bright 260 x 160
            // rectangle.
            Arrays.fill(frame, row * W + 30, row * W + 290, (byte) 200);
        }
        // Semicolons become newlines, so each field is its own line. The UTF-8 bytes overwrite the
        // card's top row from column 30.
        byte[] bytes = text.replace(';', '\n').getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, frame, 30 * W + 30, bytes.length);
        // A zero byte ends the text. Text of more than 289 bytes runs past the row's end into the
        // next row.
        frame[30 * W + 30 + bytes.length] = 0;
        return frame;
    }

    /** Pushes the frame until the SDK answers (a frame pushed while the SDK is busy is dropped). */
    static void pushUntilAnswered(Semaphore answered, Runnable push) throws InterruptedException {
        // Up to 5 pushes, each followed by a wait of up to 1 s, returning at the first release.
        for (int i = 0; i < 5; i++) {
            push.run();
            if (answered.tryAcquire(1, TimeUnit.SECONDS)) {
                return;
            }
        }
        System.out.println("no answer");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoggerManager.init(app, true, LoggerUtils.LEVEL_ERROR, 3);
        LogSave.startRecord(true, true);
        Robolectric.buildService(SysService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("logging to " + LogFileController.getInstance().getLogFile() + ", system monitor started");

        // Starts with no permits. Each result callback releases one, and pushUntilAnswered
        // consumes it.
        Semaphore answered = new Semaphore(0);
        IDCardSDK idCard = IDCardSDK.getInstance(app);
        idCard.cwIDCardImgCallback(new IDCardImgCallback() {
            @Override
            public void IDCardImg(IDCardImg img) {
                System.out.printf("ID frame: edges %d %d %d %d, score %.2f%n", img.left, img.top, img.right, img.bottom, img.socre);
            }

            @Override
            public void IDCardDetectOk(IDCardImg img) {
                System.out.println("ID card chosen: " + img.detect_width + "x" + img.detect_height);
            }
        });
        idCard.cwIDCardInfoCallback((IdCardInfo info, IDFaceImg face, int ret) -> {
            // A null info means the read failed and ret holds the code. The code treats a face
            // image as the sign of the front side and prints other results as the back.
            if (info == null) {
                System.out.println("ID card not read: " + ret);
            } else if (face != null) {
                System.out.println("ID front: " + info.getName() + ", " + info.getGender() + ", " + info.getRace() + ", " + info.getBirth()
                        + ", " + info.getAddress() + " (" + info.getProvince() + " " + info.getCity() + "), " + info.getId()
                        + "; face " + face.Idcard_width + "x" + face.Idcard_height);
            } else {
                System.out.println("ID back: " + info.getAuthority() + ", valid " + info.getValiddate1() + " to " + info.getValiddate2());
            }
            // Released on every outcome, failures included, so the retry loop stops.
            answered.release();
        });
        System.out.println("ID card recogniser: " + idCard.cwCreateIdCardRecog(app, System.getProperty("licence", "")));
        String[] sides = {System.getProperty("id.front", "张三;男;汉;1990年1月1日;广东省深圳市南山区科技园路1号;440305199001011234"),
                System.getProperty("id.back", "深圳市公安局南山分局;2015.01.01-2035.01.01")};
        // flag 1 pushes sides[0], the front text, and flag 0 pushes sides[1], the back. side
        // copies flag because the lambda needs an effectively final value.
        for (int flag = 1; flag >= 0; flag--) {
            byte[] frame = card(sides[1 - flag]);
            int side = flag;
            pushUntilAnswered(answered, () -> idCard.cwPushFrame(frame, W, H, 4, side, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3]));
        }
        System.out.println("ID card version: " + idCard.cwGetVersion());
        idCard.cwDestroyIdCardRecog();

        BankOcrSDK bank = BankOcrSDK.getInstance(app);
        System.out.println("bank card recogniser: " + bank.cwCreateCardHandle(app, System.getProperty("licence", "")));
        bank.cwBankCardCallback(new BankCardCallback() {
            @Override
            public void BankCardInfo(BankCardInfo info) {
                System.out.println("bank frame: edges " + info.getLeft() + " " + info.getTop() + " " + info.getRight() + " " + info.getBottom());
            }

            @Override
            public void BankCardRecognizing() {
                System.out.println("bank card recognising");
            }

            @Override
            public void BankCardData(BankCardInfo info) {
                System.out.println(info == null ? "bank card not read" : "bank card: " + info.getCardNum() + ", " + info.getBankName()
                        + ", " + info.getCardName() + ", " + info.getCardType() + " (" + info.getWidth() + "x" + info.getHeight() + ")");
                // Only the final result releases the permit. The frame and recognising callbacks
                // do not.
                answered.release();
            }
        });
        byte[] frame = card(System.getProperty("bank.number", "6222 0212 3456 7890 123"));
        // Unlike the ID push, the bank push takes no side value and ends with a trailing 0 after
        // the guide box.
        pushUntilAnswered(answered, () -> bank.cwPushFrame(frame, W, H, 4, GUIDE[0], GUIDE[1], GUIDE[2], GUIDE[3], 0));
        System.out.println("card front version: " + bank.cwGetCardFrontVersion() + ", bank card version: " + bank.cwGetBankCardRecogVersion());
        bank.cwDestroyCardHandle();

        // Uploading happens only when -Dlog.server is given.
        String server = System.getProperty("log.server");
        if (server != null) {
            LogConfig.setUploadUrl(server);
            List<File> files = LogFileController.getInstance().getFileList();
            UploadLogFile.uploadLogFiles(files);
            CountDownLatch sent = new CountDownLatch(1);
            SingleThreadPools.execute(sent::countDown); // runs after the upload, on the same thread
            // Waits up to 10 s. After a timeout the loop still prints, and the sizes shown are the
            // local file lengths, not a reply from the server.
            sent.await(10, TimeUnit.SECONDS);
            for (File file : files) {
                System.out.println("uploaded " + file.getName() + " (" + file.length() + " bytes) to " + server);
            }
        }
    }
}
