/*
 * Seeds three default startup messages, one each for English, French and German. Each message is a
 * fresh StartupMessage made of the same image reference and a translated heading, and it is passed
 * with a null second argument to the create method of a new StartupMessageHelper. process returns
 * true once all three create calls return.
 */
package com.pelreren.jss.database.schema.changeactions._9_7;

import com.pelreren.jss.database.schema.DatabaseChangeAction;
import com.pelreren.jss.objects.startupmessages.StartupMessage;
import com.pelreren.jss.objects.startupmessages.StartupMessageHelper;

public class AddDefaultStatupMessages extends DatabaseChangeAction 
{
    
    /**
     * Markdown image syntax that starts every message body; the translated text after it is
     * underlined with equals signs, which makes it a heading.
     */
    private static String imageURL = "![](../images/navigation/jss-logo-plain.png)";


    @Override
    public boolean process() 
    {
        StartupMessage mess = new StartupMessage();
        mess.setLanguageCode("en"); 
        mess.setDescription(imageURL + "\n\nWe'll be back.\n==============");
        new StartupMessageHelper().create(mess, null);
        
        mess = new StartupMessage();
        mess.setLanguageCode("fr"); 
        mess.setDescription(imageURL + "\n\nBientôt de retour.\n==============");
        new StartupMessageHelper().create(mess, null);
        
        mess = new StartupMessage();
        mess.setLanguageCode("de"); 
        mess.setDescription(imageURL + "\n\nWir sind bald wieder da.\n=====================================");
        new StartupMessageHelper().create(mess, null);

        return true;
    }

}
