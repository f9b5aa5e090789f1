package app.speech;

import com.fenrivio.text2speech.info.SpeechAttributes;
import com.fenrivio.text2speech.info.TtsResultInfo;

import java.io.File;

/**
 * 定义语音合成器的接口
 */
public interface SpeechSynthesizer {

    TtsResultInfo synthesize(String appKey, String text, String languageCode, String gender, String audioEncoding,
                             File saveDir, SpeechAttributes attributes);

    final class DefaultImpls {

        /**
         * 带默认参数的合成调用: mask 的第 4 位和第 5 位置位时, 性别和音频编码取默认值 null
         *
         * @param synthesizer   合成器实例
         * @param appKey        应用的 key
         * @param text          要合成的文本内容
         * @param languageCode  文本的语言代码
         * @param gender        性别
         * @param audioEncoding 音频编码
         * @param saveDir       保存合成音频的目录或文件
         * @param attributes    播放属性, 未使用
         * @param mask          默认参数掩码
         * @param marker        未使用
         * @return 合成结果
         */
        public static TtsResultInfo synthesizeWithDefaults(SpeechSynthesizer synthesizer, String appKey, String text,
                                                           String languageCode, String gender, String audioEncoding, File saveDir,
                                                           SpeechAttributes attributes, int mask, Object marker) {
            // A set bit replaces whatever gender or audio encoding the caller passed with null; mask
            // bits other than 8 and 0x10 change nothing here.
            if ((mask & 8) != 0) {
                gender = null;
            }
            if ((mask & 0x10) != 0) {
                audioEncoding = null;
            }
            return synthesizer.synthesize(appKey, text, languageCode, gender, audioEncoding, saveDir, null);
        }
    }
}
