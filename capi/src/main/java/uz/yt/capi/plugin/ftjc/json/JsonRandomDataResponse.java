/*
 * Successful JSON response carrying a random data string, held as given with a getter and setter;
 * the empty constructor leaves it null.
 */
package uz.yt.capi.plugin.ftjc.json;

import uz.yt.capi.spi.plugin.json.JsonSuccessfulResponse;

public class JsonRandomDataResponse extends JsonSuccessfulResponse {

    private String randomData64;

    public JsonRandomDataResponse() {
    }

    public JsonRandomDataResponse(String randomData64) {
        this.randomData64 = randomData64;
    }

    public String getRandomData64() {
        return randomData64;
    }

    public void setRandomData64(String randomData64) {
        this.randomData64 = randomData64;
    }
}
