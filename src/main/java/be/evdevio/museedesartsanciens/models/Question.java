/*
 * Holds a question: its questionId, intitule, list of Answer options, reponse and the artId it
 * refers to. toString reports only intitule, questionId and artId.
 */
package be.evdevio.museedesartsanciens.models;

import java.util.ArrayList;

public class Question {
    public String questionId;
    public String intitule;
    public ArrayList<Answer> answers;
    public String reponse;
    public String artId;

    @Override
    public String toString(){
        return "Intitule : "+intitule + ", id : "+questionId + " , artId : "+artId;
    }
}
