/*
 * Request base whose email and hashed password are filled in by WebserviceClient.post just before
 * serialization, so Gson writes them into the JSON body.
 */
package dk.pelmetix.buddyfinder.webservice;

public abstract class WebserviceAuthenticatedRequest extends WebserviceRequest {
	private String email;
	private String password;

	public WebserviceAuthenticatedRequest(String action) {
		super(action);
	}
	
	public void setLoginDetails(String email, String hashedPassword) {
		this.email = email;
		this.password = hashedPassword;
	}
}
