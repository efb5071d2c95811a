/*
 * Supplies one fixed user name and password whenever java.net asks for credentials, and supplies
 * none when either value was null.
 */
import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class Auth extends Authenticator
{

    public Auth(String userName, String passwd)
    {
        this.userName = userName;
        this.passwd = passwd;
    }

    public PasswordAuthentication getPasswordAuthentication()
    {
        if(userName == null || passwd == null)
            return null;
        // A fresh char array is built on each call.
        char chars[] = new char[passwd.length()];
        passwd.getChars(0, passwd.length(), chars, 0);
        return new PasswordAuthentication(userName, chars);
    }

    private String userName;
    private String passwd;
}
