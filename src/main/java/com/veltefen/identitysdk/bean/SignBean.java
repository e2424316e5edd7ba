/*
 * Holds the data returned by a signing step: current and old images, their similarity, a sequence
 * number and a transaction code, alongside what BaseBean provides, with plain accessors only.
 */
package com.veltefen.identitysdk.bean;

/**
 * @descreption 签名
 */

public class SignBean extends BaseBean {
    private String image; //当前图片
    private String oldimage; //旧图
    private String sequence_id; //流水号
    /**
     * Similarity is text; compare it numerically only after parsing, and expect null if it was
     * never set.
     */
    private String similarity; //相似度
    private String transactioncode; //交易码

    public String getImage() {
        return image;
    }

    public String getOldimage() {
        return oldimage;
    }

    public String getSequence_id() {
        return sequence_id;
    }

    public String getSimilarity() {
        return similarity;
    }

    public String getTransactioncode() {
        return transactioncode;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setOldimage(String oldimage) {
        this.oldimage = oldimage;
    }

    public void setSequence_id(String sequence_id) {
        this.sequence_id = sequence_id;
    }

    public void setSimilarity(String similarity) {
        this.similarity = similarity;
    }

    public void setTransactioncode(String transactioncode) {
        this.transactioncode = transactioncode;
    }
}
