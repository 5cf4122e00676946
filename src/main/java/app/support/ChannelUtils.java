/*
 * Converts between channel numbers and centre frequencies; getChannel sends an entry's frequency
 * through channelToFrequency first, so that field may hold either a channel or MHz.
 */
package app.support;

/**
 * Wi-Fi channel numbers and centre frequencies in MHz.
 */
public class ChannelUtils {

    public static int frequencyToChannel(int frequency) {
        if (frequency == 2484) {
            return 14;
        }
        if (frequency < 2484) {
            // Integer steps of 5 MHz: 2437 gives (2437 - 2407) / 5 = 6, and 5180 reaches the later
            // branch as (5180 - 5000) / 5 = 36.
            return (frequency - 2407) / 5;
        }
        if (frequency < 5000) {
            return (frequency - 4000) / 5;
        }
        if (frequency < 5950) {
            return (frequency - 5000) / 5;
        }
        return (frequency - 5950) / 5;
    }

    public static int getChannel(WifiEntry entry) {
        return frequencyToChannel((int) channelToFrequency(entry.frequency));
    }

    /**
     * A value below 200 is a channel number and becomes its frequency; a frequency is returned as
     * it is.
     */
    public static double channelToFrequency(double channel) {
        if (channel >= 200) {
            return channel;
        }
        if (channel == 14) {
            return 2484;
        }
        return channel < 14 ? 2407 + channel * 5 : 5000 + channel * 5;
    }
}
