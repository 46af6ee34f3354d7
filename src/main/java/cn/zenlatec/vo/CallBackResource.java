/*
 * Holds the algorithm, ciphertext, associated data and nonce of a callback's encrypted resource.
 */
package cn.zenlatec.vo;

import lombok.Data;

@Data
public class CallBackResource {
    private String original_type;
    private String algorithm;
    private String ciphertext;
    private String associated_data;
    private String nonce;
}
