package app.speech;

import com.fenrivio.text2speech.info.SpeechAttributes;
import com.fenrivio.text2speech.info.TtsResultInfo;
import net.CloudSynthesizer;

import java.io.File;

/**
 * 定义语音合成器的接口
 */
public interface SpeechSynthesizer {

    TtsResultInfo synthesize(String appKey, String text, String languageCode, String gender, String audioEncoding,
                             File saveDir, SpeechAttributes attributes);

    final class DefaultImpls {

        /**
         * 带默认参数的合成调用: mask 的第 4 位和第 5 位置位时, 音调和音量取默认值 null
         *
         * @param synthesizer  合成器实例
         * @param content      要合成的文本内容
         * @param voiceName    合成时使用的音色
         * @param languageCode 文本的语言代码
         * @param pitch        音调
         * @param volume       音量
         * @param saveFile     保存合成音频的文件
         * @param extraAttrs   额外的属性
         * @param mask         默认参数掩码
         * @param marker       未使用
         * @return 合成结果
         */
        public static TtsResultInfo synthesizeWithDefaults(SpeechSynthesizer synthesizer, String content, String voiceName,
                                                           String languageCode, String pitch, String volume, File saveFile,
                                                           SpeechAttributes extraAttrs, int mask, Object marker) {
            // A set bit replaces whatever pitch the caller passed with null; mask bits other than
            // 8 and 0x10 change nothing here.
            if ((mask & 8) != 0) {
                pitch = null;
            }
            if ((mask & 0x10) != 0) {
                volume = null;
            }
            // The synthesizer must be a CloudSynthesizer, otherwise this cast throws
            // ClassCastException before any synthesis starts.
            return ((CloudSynthesizer) synthesizer).synthesize(content, voiceName, languageCode, pitch, volume, saveFile, null);
        }
    }
}
