/*
 * Picks a per-model module object from a model name by hashing the name with MD5 and comparing the
 * hex digest against a table of constant digests. One eagerly created instance, reached through
 * getInstance, holds the current name, its digest and the chosen ModBase, so every caller shares
 * that state. Callers pass the name to setModelName first; getModule and getModelNameMD5 then
 * return what that call selected. Several digests can lead to the same module class, and one
 * digest is replaced by another before it is stored.
 */
package com.belvelia.wu.wmau.Modules;

import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10000_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10002_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10100_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10200_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10200_2;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10201_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10202_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10301_2;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10401_1;
import com.belvelia.wu.wmau.Modules.CategoryA.ModA_10401_2;
import com.belvelia.wu.wmau.Modules.CategoryA.ModD300S;
import com.belvelia.wu.wmau.Modules.CategoryA.ModD7000;
import com.belvelia.wu.wmau.Modules.CategoryB.ModB_10000_1;
import com.belvelia.wu.wmau.Modules.CategoryB.ModB_10100_1;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10002_1;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10100_1;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10100_2;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10200_1;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10202_1;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10202_2;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10202_3;
import com.belvelia.wu.wmau.Modules.CategoryC.ModC_10401_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_2;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_3;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_4;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_5;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10100_6;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10200_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10200_2;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_2;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_3;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_4;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_5;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_6;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_7;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10202_8;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10400_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_1;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_2;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_3;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_4;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_5;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_6;
import com.belvelia.wu.wmau.Modules.CategoryD.ModD_10401_7;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ModulesManager {
    /**
     * Hex digests that setModelName compares against the MD5 of the supplied name, so the names
     * themselves are never compared directly; adding a model means adding a constant here and a
     * matching condition in setModelName.
     */
    public final static String MODEL_D300s = "6e178e98f0668a9959392e543b3e951";
    public final static String MODEL_D7000 = "3a1d2ab3f0208d8bd5bad08f721a31b6";
    public final static String MODEL_A_10000_1 = "9e8d082a65ce0c2bc6c08b9378a8beac";
    public final static String MODEL_B_10000_1 = "7391d85eb1aa81a899fa6f29eb53865b";
    public final static String MODEL_A_10002_1 = "545f8c0a0aaa59552f96aa13578038c4";
    public final static String MODEL_C_10002_1 = "ec765f1adc3b4253f2d3b131a4a8618f";
    public final static String MODEL_A_10100_1 = "cbf01a48610b40fe42d95b775d696458";
    public final static String MODEL_B_10100_1 = "4570314b297f643038a0dbc890db9729";
    public final static String MODEL_C_10100_1 = "67f6274e0ac0bd892f9b1ec09a2253fc";
    public final static String MODEL_C_10100_2 = "1ae5d681bd3ee0abdb58119f986648f3";
    public final static String MODEL_D_10100_1 = "c171f4e189dfd87a6b5c745c34370d57";
    public final static String MODEL_D_10100_2 = "759d2e594711898d66107aa26ef11327";
    public final static String MODEL_D_10100_3 = "a9f5c0dcbad16df31173308981adbbdf";
    public final static String MODEL_D_10100_4 = "f7ce8666125b953c40b7f3ad5530ba41";
    public final static String MODEL_D_10100_5 = "f348a14ce2b6d698de619dae3781060c";
    public final static String MODEL_D_10100_6 = "ae1752a9d77769efa992f2bc7281ea66";
    public final static String MODEL_D_10102_1 = "b8bea1c5fff4027e399734c2544c2e2a";

    public final static String MODEL_A_10200_1 = "1ad3b0e08f91bd04b3718d2f35e2e095";
    public final static String MODEL_A_10200_2 = "0b9f7998ac41c70208a48a3acee941b5";
    public final static String MODEL_C_10200_1 = "4044807205af74dae21a3dc3850ee24f";
    public final static String MODEL_D_10200_1 = "4376fb0053e01a596be5f05006abfc20";
    public final static String MODEL_D_10200_2 = "ae1997268acb970b1c6c0ea528ce1e00";
    public final static String MODEL_A_10201_1 = "40bc083cf6d55b54a7d1fbbae20f5d30";
    public final static String MODEL_A_10202_1 = "67dfead376ecb0a7c6504096658ec97b";
    public final static String MODEL_C_10202_1 = "b9eeaf6a16ca49f37df57620aed91b62";
    public final static String MODEL_C_10202_2 = "0bf8a9e67aadee231938cadd6e85d369";
    public final static String MODEL_C_10202_3 = "d5b50b8cf96bcc8aba90f306f5e6189c";
    public final static String MODEL_D_10202_1 = "f89ed8a5afc0e51acc718efa2cdbc910";
    public final static String MODEL_D_10202_2 = "028669d3f67710bdc543f6f141e3d107";
    public final static String MODEL_D_10202_3 = "66584fe3a0e7d5e4f6e36f50cc252e44";
    public final static String MODEL_D_10202_4 = "6d81e9c56b78437e2de040a89ad32a87";
    public final static String MODEL_D_10202_5 = "d0fbb1ad2ed1734c8d98716bd3135033";
    public final static String MODEL_D_10202_6_1 = "9fc48b0858b3cacb30e3e314f8d29e77";
    public final static String MODEL_D_10202_6_2 = "718670cbbb89a3eac5aef9ad0d6897c4";
    public final static String MODEL_D_10202_7_1 = "087535ad0ce2863e986555fa6a2f63df";
    public final static String MODEL_D_10202_7_2 = "60884dae6d2fd2c50bfcd9b8a786c831";
    public final static String MODEL_D_10202_8 = "219cef49635dae975b4465234ba5192b";

    public final static String MODEL_A_10301_2 = "d83bb629c81618e669c747e3326a6a44";

    /**
     * Constants ending in _temp or in _1 and _2 are alternatives: the combined conditions in
     * setModelName send any of them to the same module class.
     */
    public final static String MODEL_A_10401_1 = "4db1c640406f0a87f3f204897ee59218";
    public final static String MODEL_A_10401_1_temp = "notyet";
    public final static String MODEL_A_10401_2 = "468b65c7e7c428ea63bb3e5c2b6716dc";
    public final static String MODEL_A_10401_2_temp = "8b30fb7c5cea02282d93fa60b1ec63e8";
    public final static String MODEL_C_10401_1_temp = "b10fa3f2220b7836885312145839bdf9";
    public final static String MODEL_C_10401_1 = "5707c951188f82074eb8ca32a5ae8328";
    public final static String MODEL_D_10400_1 = "1f221889aa8024daa4cd9c22986c9763";
    public final static String MODEL_D_10401_1_temp = "83084b966218d6c01cb3ec1e4e85cff0";
    public final static String MODEL_D_10401_1_1 = "86568e88c47cd7e235526a9d800e42e5";
    public final static String MODEL_D_10401_1_2 = "dac470e18db88475bb6a24ba8955a996";
    public final static String MODEL_D_10401_2_temp = "48f350bd08beff64f3a0f3dd6c4a462a";
    public final static String MODEL_D_10401_2_1 = "a4b7b3756ab338ef0db927631eebe251";
    public final static String MODEL_D_10401_2_2 = "935f4388b631cf92bc1e41650d4c455a";
    public final static String MODEL_D_10401_3_temp = "ac90228e14f347aa40dae0e1e1f448a9";
    public final static String MODEL_D_10401_3 = "c7c202d46fca44cf50d76791f1944959";
    public final static String MODEL_D_10401_4_temp = "368868a18bb24ea0925c6f6546a125ae";
    public final static String MODEL_D_10401_4_1 = "76ecd5333d17d54fa16bcfb6920583dd";
    public final static String MODEL_D_10401_4_2 = "43af34da5af6c78cb6005966ccc9ecc8";
    public final static String MODEL_D_10401_5_temp = "ac90228e14f347aa40dae0e1e1f448a9";
    public final static String MODEL_D_10401_5_1 = "4c9f01ea283c7d51243a8c9a4859592c";
    public final static String MODEL_D_10401_5_2 = "56401d52c1025531ce2f15d5b965a8c7";
    public final static String MODEL_D_10401_6_temp = "ac90228e14f347aa40dae0e1e1f448a9";
    public final static String MODEL_D_10401_6 = "541a3f3b3a651041e8a874885d994f5f";
    public final static String MODEL_D_10401_7_temp = "ac90228e14f347aa40dae0e1e1f448a9";
    public final static String MODEL_D_10401_7 = "2433e49360f9ac3f3c3a165f16c8f726";

    /**
     * Built when the class initializes; with the private constructor this is the only instance, so
     * the name, digest and module below are shared by everyone who calls getInstance.
     */
    private static final ModulesManager manager = new ModulesManager();
    /**
     * Starts empty, so calling setModelName with null or "" on a fresh instance fails the change
     * check and leaves modelNameMD5 empty rather than holding a digest.
     */
    private String modelName = "";
    private String modelNameMD5 = "";
    /**
     * Starts as a plain ModBase, so getModule never returns null, even before setModelName is
     * called or when no digest matches.
     */
    private ModBase module = new ModBase();
    private ModulesManager(){
    }
    public static ModulesManager getInstance(){
        return manager;
    }

    /**
     * Stores the name, hashes it and swaps in the module class whose constant equals the digest;
     * it does nothing when the name equals the stored one.
     */
    public void setModelName(String modelName){
        // Null is turned into an empty string so MD5 and the equals check below are never handed
        // null from here.
        if (modelName == null){
            modelName = "";
        }
        // The digest is computed before the change check, so it is worked out even when the name
        // is unchanged and the result is then dropped.
        String hashCode = MD5(modelName);
        // Passing the same name twice keeps the existing module object and whatever state it
        // holds; for example setModelName("x") followed by setModelName("x") builds the module
        // once.
        if (!this.modelName.equals(modelName)) {
            this.modelName = modelName;
            this.modelNameMD5 = hashCode;
            // Every condition below is tested in turn with no else, so if more than one assignment
            // ran the last one would win and the order matters. When none matches, module keeps
            // its earlier value (the first ModBase or the module picked for a previous name) while
            // modelName and modelNameMD5 already hold the new name and digest.
            if (this.modelNameMD5.equals(MODEL_D300s)) module = new ModD300S();
            if (this.modelNameMD5.equals(MODEL_D7000)) module = new ModD7000();
            if (this.modelNameMD5.equals(MODEL_A_10000_1)) module = new ModA_10000_1();
            if (this.modelNameMD5.equals(MODEL_B_10000_1)) module = new ModB_10000_1();

            if (this.modelNameMD5.equals(MODEL_A_10002_1)) module = new ModA_10002_1();
            if (this.modelNameMD5.equals(MODEL_C_10002_1)) module = new ModC_10002_1();

            if (this.modelNameMD5.equals(MODEL_A_10100_1)) module = new ModA_10100_1();
            if (this.modelNameMD5.equals(MODEL_B_10100_1)) module = new ModB_10100_1();
            if (this.modelNameMD5.equals(MODEL_C_10100_1)) module = new ModC_10100_1();
            if (this.modelNameMD5.equals(MODEL_C_10100_2)) module = new ModC_10100_2();
            if (this.modelNameMD5.equals(MODEL_D_10100_1)) module = new ModD_10100_1();
            if (this.modelNameMD5.equals(MODEL_D_10100_2)) module = new ModD_10100_2();
            if (this.modelNameMD5.equals(MODEL_D_10100_3)) module = new ModD_10100_3();
            if (this.modelNameMD5.equals(MODEL_D_10100_4)) module = new ModD_10100_4();
            if (this.modelNameMD5.equals(MODEL_D_10100_5)) module = new ModD_10100_5();
            if (this.modelNameMD5.equals(MODEL_D_10100_6)) module = new ModD_10100_6();
            // this model is served by the ModD_10100_4 module and reports its hash
            if (this.modelNameMD5.equals(MODEL_D_10102_1)) {module = new ModD_10100_4(); this.modelNameMD5 = MODEL_D_10100_4;}

            if (this.modelNameMD5.equals(MODEL_A_10200_1)) module = new ModA_10200_1();
            if (this.modelNameMD5.equals(MODEL_A_10200_2)) module = new ModA_10200_2();
            if (this.modelNameMD5.equals(MODEL_C_10200_1)) module = new ModC_10200_1();
            if (this.modelNameMD5.equals(MODEL_D_10200_1)) module = new ModD_10200_1();
            if (this.modelNameMD5.equals(MODEL_D_10200_2)) module = new ModD_10200_2();

            if (this.modelNameMD5.equals(MODEL_A_10201_1)) module = new ModA_10201_1();

            if (this.modelNameMD5.equals(MODEL_A_10202_1)) module = new ModA_10202_1();
            if (this.modelNameMD5.equals(MODEL_C_10202_1)) module = new ModC_10202_1();
            if (this.modelNameMD5.equals(MODEL_C_10202_2)) module = new ModC_10202_2();
            if (this.modelNameMD5.equals(MODEL_C_10202_3)) module = new ModC_10202_3();
            if (this.modelNameMD5.equals(MODEL_D_10202_1)) module = new ModD_10202_1();
            if (this.modelNameMD5.equals(MODEL_D_10202_2)) module = new ModD_10202_2();
            if (this.modelNameMD5.equals(MODEL_D_10202_3)) module = new ModD_10202_3();
            if (this.modelNameMD5.equals(MODEL_D_10202_4)) module = new ModD_10202_4();
            if (this.modelNameMD5.equals(MODEL_D_10202_5)) module = new ModD_10202_5();
            // Two different digests build the same module class; the stored digest stays whichever
            // one matched.
            if (this.modelNameMD5.equals(MODEL_D_10202_6_1)) module = new ModD_10202_6();
            if (this.modelNameMD5.equals(MODEL_D_10202_6_2)) module = new ModD_10202_6();
            if (this.modelNameMD5.equals(MODEL_D_10202_7_1)) module = new ModD_10202_7();
            if (this.modelNameMD5.equals(MODEL_D_10202_7_2)) module = new ModD_10202_7();
            if (this.modelNameMD5.equals(MODEL_D_10202_8)) module = new ModD_10202_8();

            if (this.modelNameMD5.equals(MODEL_A_10301_2)) module = new ModA_10301_2();

            if (this.modelNameMD5.equals(MODEL_D_10400_1)) module = new ModD_10400_1();

            // Each of these conditions accepts any of the listed alternative digests for one
            // module class, so a name matching any of them produces the same module.
            if (this.modelNameMD5.equals(MODEL_A_10401_1_temp) || this.modelNameMD5.equals(MODEL_A_10401_1)) module = new ModA_10401_1();
            if (this.modelNameMD5.equals(MODEL_A_10401_2_temp) || this.modelNameMD5.equals(MODEL_A_10401_2)) module = new ModA_10401_2();
            if (this.modelNameMD5.equals(MODEL_D_10401_1_temp) || this.modelNameMD5.equals(MODEL_D_10401_1_1) || this.modelNameMD5.equals(MODEL_D_10401_1_2)) module = new ModD_10401_1();
            if (this.modelNameMD5.equals(MODEL_D_10401_2_temp) || this.modelNameMD5.equals(MODEL_D_10401_2_1) || this.modelNameMD5.equals(MODEL_D_10401_2_2)) module = new ModD_10401_2();
            if (this.modelNameMD5.equals(MODEL_D_10401_3_temp) || this.modelNameMD5.equals(MODEL_D_10401_3))  module = new ModD_10401_3();
            if (this.modelNameMD5.equals(MODEL_D_10401_4_temp) || this.modelNameMD5.equals(MODEL_D_10401_4_1) || this.modelNameMD5.equals(MODEL_D_10401_4_2))  module = new ModD_10401_4();
            if (this.modelNameMD5.equals(MODEL_D_10401_5_temp) || this.modelNameMD5.equals(MODEL_D_10401_5_1) || this.modelNameMD5.equals(MODEL_D_10401_5_2))  module = new ModD_10401_5();
            if (this.modelNameMD5.equals(MODEL_D_10401_6_temp) || this.modelNameMD5.equals(MODEL_D_10401_6))  module = new ModD_10401_6();
            if (this.modelNameMD5.equals(MODEL_D_10401_7_temp) || this.modelNameMD5.equals(MODEL_D_10401_7))  module = new ModD_10401_7();
            if (this.modelNameMD5.equals(MODEL_C_10401_1_temp) || this.modelNameMD5.equals(MODEL_C_10401_1))  module = new ModC_10401_1();
        }
    }

    /**
     * Returns the digest stored by the last setModelName call that changed the name; for a name
     * matching MODEL_D_10102_1 this is the MODEL_D_10100_4 constant, not the digest of the name
     * itself.
     */
    public String getModelNameMD5() {
        return this.modelNameMD5;
    }

    /**
     * Returns the shared module object itself; it stays the same object until a later setModelName
     * with a different, matching name replaces it.
     */
    public ModBase getModule() {
        return module;
    }

    /**
     * Returns the MD5 digest of s as lowercase hex, two characters per digest byte; if hashing
     * fails it returns whatever was built so far, which is an empty string because the loop is the
     * last step in the try.
     */
    public String MD5(String s) {
        StringBuilder sb = new StringBuilder();
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes without an argument uses the platform default charset, so names with
            // non-ASCII characters can give different digests on machines with different default
            // charsets.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            for (byte aMessageDigest : messageDigest) {
                // Masking turns the signed byte into 0 to 255 before formatting: byte -1 becomes
                // 255 and prints as "ff", byte 10 prints as "0a" thanks to the zero padding in
                // %02x.
                int hashCode = 0xFF & aMessageDigest;
                sb.append(String.format("%02x", hashCode));
            }
        }
        catch (NoSuchAlgorithmException e) {
            // On a platform without MD5 the trace is printed and the method returns an empty
            // string, which matches no constant, so setModelName leaves the module unchanged.
            e.printStackTrace();
        }
        catch (NullPointerException e) {
            // A null argument fails at getBytes; the exception is caught and an empty string is
            // returned instead of throwing to the caller.
            e.printStackTrace();
        }
        return sb.toString();
    }
}
