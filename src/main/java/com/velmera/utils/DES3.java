package com.velmera.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple DES (encrypt-decrypt-encrypt) over whole 8-byte blocks, as the content server protocol
 * uses it. The three DES keys come from the key table: the selected entry, the next entry
 * XOR'ed with the extra key byte, and the entry after that. A partial last block is padded with
 * zeros, so the output is the input length rounded up to a whole block.
 */
public class DES3
{
    private static final int ciBlock = 8;

    private SecretKeySpec _objKey;

    public DES3(int iKeySel, byte[][] aabKeyTable, byte bXKE)
    {
        InitKeys(iKeySel, aabKeyTable, bXKE);
    }

    public void InitKeys(int iKeySel, byte[][] aabKeyTable, byte bXKE)
    {
        byte[] abKey = new byte[3 * ciBlock];

        for (int i = 0; i < 3; i++)
        {
            byte[] abPart = aabKeyTable[(iKeySel + i) % aabKeyTable.length];
            for (int j = 0; j < ciBlock; j++)
            {
                abKey[i * ciBlock + j] = (i == 1) ? (byte)(abPart[j] ^ bXKE) : abPart[j];
            }
        }
        _objKey = new SecretKeySpec(abKey, "DESede");
    }

    /**
     * Encrypts (iDir = 1) or decrypts (iDir = -1) iLen bytes of abSrc into abDst. ECB when abIV
     * is null, CBC otherwise. Returns the number of bytes written, or -1 on error.
     */
    public int Encrypt3DES(byte[] abSrc, int iOffSrc, int iLen, byte[] abDst, int iOffDst, byte[] abIV, int iDir)
    {
        int iOutLen = (iLen + (ciBlock - 1)) & ~(ciBlock - 1);
        byte[] abIn = new byte[iOutLen];

        System.arraycopy(abSrc, iOffSrc, abIn, 0, iLen);
        try
        {
            Cipher objCipher;
            int iMode = (iDir < 0) ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            if (abIV == null)
            {
                objCipher = Cipher.getInstance("DESede/ECB/NoPadding");
                objCipher.init(iMode, _objKey);
            }
            else
            {
                objCipher = Cipher.getInstance("DESede/CBC/NoPadding");
                objCipher.init(iMode, _objKey, new IvParameterSpec(abIV, 0, ciBlock));
            }
            return objCipher.doFinal(abIn, 0, iOutLen, abDst, iOffDst);
        }
        catch (Exception e)
        {
            return -1;
        }
    }
}
