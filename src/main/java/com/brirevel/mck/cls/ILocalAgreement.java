/*
 * Agreement object returned by ILocalContainer.SKF_GenerateAgreementDataWithECC. Its only method
 * combines a container name, two temporary public keys and an id into an ISessionKey.
 */
package com.brirevel.mck.cls;

import com.brirevel.mck.blob.ECCPublicKeyBlob;
import com.brirevel.mck.excep.MckException;

public interface ILocalAgreement extends IElement {
	public ISessionKey SKF_GenerateKeyWithECC(String containerName,
			ECCPublicKeyBlob remoteTempPubKey, ECCPublicKeyBlob tempPubKey,
			byte[] id) throws MckException;
}
