/*
 * Supplies the fixed settings for one quiz: exam and demo bundle IDs, session and score flags, a
 * site access string read from resources, and a two-level tag tree. importTags builds four group
 * tags and their children with hard-coded IDs, then writes every tag through the tag DAO in one
 * batch. getTopLevelTagsIds lazily builds and caches the four group IDs, so those IDs must stay in
 * step with importTags.
 */
package com.ixrivan.qevlar.radcore;

import com.ixrivan.library.qevlar.AbstractQuizConfig;
import com.ixrivan.library.qevlar.QEVLARApplication;
import com.ixrivan.library.qevlar.daos.TagDao;
import com.ixrivan.library.qevlar.entities.Tag;
import com.ixrivan.qevlar.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class RadcoreQuizConfig extends AbstractQuizConfig{

    /**
     * Null until the first getTopLevelTagsIds call; after that it holds the cached list.
     */
    protected List<Integer> mTopLevelTagsIds = null;

    @Override
    public int getExamID() {
        return 210256;
    }

    @Override
    public Integer getDemoBundleID() {
        return 230166;
    }

    @Override
    public boolean canCreateSession() {
        return true;
    }

    @Override
    public boolean canDisplayScore() {
        return true;
    }

    @Override
    public String getSiteAccess() {
        // Looked up in string resources on every call through the application's static context;
        // the result is not cached.
        return QEVLARApplication.getContext().getString(R.string.site_access);
    }

    @Override
    public void importTags() throws SQLException {
        // The four group tags take no third argument; each child below passes one of these groups
        // as its third argument, so the groups are built first.
        Tag organSystem= new Tag(10688,"Organ systems");
        Tag modalities= new Tag(10699,"Modalities - Fundamentals");
        Tag milestones= new Tag(10729,"Milestones");
        Tag difficulty= new Tag(10727,"Difficulty");

        // Organ system children use IDs 10689 to 10698 in order, directly after their group's
        // 10688.
        Tag breast= new Tag(10689,"Breast",organSystem);
        Tag cardiac= new Tag(10690,"Cardiac",organSystem);
        Tag gi= new Tag(10691,"GI",organSystem);
        Tag msk= new Tag(10692,"MSK",organSystem);
        Tag neuro= new Tag(10693,"Neuro",organSystem);
        Tag peds= new Tag(10694,"Peds",organSystem);
        Tag thorax= new Tag(10695,"Thorax",organSystem);
        Tag repro= new Tag(10696,"Repro - Endo",organSystem);
        Tag urinary= new Tag(10697,"Urinary",organSystem);
        Tag vascular= new Tag(10698,"Vascular",organSystem);
        // Each group's "Undefined" tag has an ID from 10760 to 10763, outside its group's ID
        // range.
        Tag undefinedOrganSystem= new Tag(10763,"Undefined",organSystem);

        // Modality children run from 10700 to 10707, following their group's 10699.
        Tag ct= new Tag(10700,"CT",modalities);
        Tag ir= new Tag(10701,"IR",modalities);
        Tag mr= new Tag(10702,"MR",modalities);
        Tag nm= new Tag(10703,"NM-Molecular",modalities);
        Tag rad= new Tag(10704,"Rad-Fluoro",modalities);
        Tag us= new Tag(10705,"US",modalities);
        Tag phys= new Tag(10706,"Physics",modalities);
        Tag saf= new Tag(10707,"Safety",modalities);
        Tag undefinedModality= new Tag(10762,"Undefined",modalities);

        // Difficulty IDs are not contiguous: 10725 and 10726, then 10728, with the group itself at
        // 10727 in between.
        Tag beginner=new Tag(10725,"Beginner",difficulty);
        Tag inter=new Tag(10726,"Intermediate",difficulty);
        Tag adv=new Tag(10728,"Advanced",difficulty);
        Tag undefinedDifficulty= new Tag(10760,"Undefined",difficulty);

        // Milestone children run from 10730 to 10741, directly after their group's 10729.
        Tag pcts1 = new Tag(10730, "PCTS1 Consultant",milestones);
        Tag pcts2 = new Tag(10731, "PCTS2 Procedures",milestones);
        Tag mk1 = new Tag(10732, "MK1 Protocol",milestones);
        Tag mk2 = new Tag(10733, "MK2 Interpretation",milestones);
        Tag prof1 = new Tag(10734, "PROF1 Professionalism",milestones);
        Tag ics1 = new Tag(10735, "ICS1 Patients",milestones);
        Tag ics2 = new Tag(10736, "ICS2 Team",milestones);
        Tag sbp1 = new Tag(10737, "SBP1 Qi",milestones);
        Tag sbp2 = new Tag(10738, "SBP2 Economics",milestones);
        Tag pbli1 = new Tag(10739, "PBLI1 Safety",milestones);
        Tag pbli2 = new Tag(10740, "PBLI2 Learning",milestones);
        Tag pbli3 = new Tag(10741, "PBLI3 Scholar",milestones);
        Tag undefinedMilestone= new Tag(10761,"Undefined",milestones);

        TagDao dao = QEVLARApplication.getDatabase().getTagDao();
        // Final so the anonymous Callable below can capture it. Groups are added first, then each
        // group's children ending with its Undefined tag, and the loop inserts in this list order.
        final ArrayList<Tag> all = new ArrayList<>();
        all.add(organSystem);
        all.add(modalities);
        all.add(difficulty);
        all.add(milestones);

        all.add(breast);
        all.add(cardiac);
        all.add(gi);
        all.add(msk);
        all.add(neuro);
        all.add(peds);
        all.add(thorax);
        all.add(repro);
        all.add(urinary);
        all.add(vascular);
        all.add(undefinedOrganSystem);

        all.add(ct);
        all.add(ir);
        all.add(mr);
        all.add(nm);
        all.add(rad);
        all.add(us);
        all.add(phys);
        all.add(saf);
        all.add(undefinedModality);

        all.add(beginner);
        all.add(inter);
        all.add(adv);
        all.add(undefinedDifficulty);

        all.add(pcts1);
        all.add(pcts2);
        all.add(mk1);
        all.add(mk2);
        all.add(prof1);
        all.add(ics1);
        all.add(ics2);
        all.add(sbp1);
        all.add(sbp2);
        all.add(pbli1);
        all.add(pbli2);
        all.add(pbli3);
        all.add(undefinedMilestone);

        // Insert all tags in a single batch
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // A create that throws ends the loop, so the tags after it in the list are not
                // inserted by this call.
                for(Tag t : all) {
                    dao.create(t);
                }

                // Callable<Void> still needs a return value, and null is the only one it allows.
                return null;
            }
        });
    }

    @Override
    public List<Integer> getTopLevelTagsIds() {
        if(mTopLevelTagsIds==null){
            mTopLevelTagsIds = new ArrayList<>();
            // These are the four group tag IDs from importTags, in the order organ systems,
            // modalities, milestones, difficulty; difficulty and milestones are swapped relative
            // to the insertion order.
            mTopLevelTagsIds.add(10688);
            mTopLevelTagsIds.add(10699);
            mTopLevelTagsIds.add(10729);
            mTopLevelTagsIds.add(10727);
        }
        // Every call returns the same mutable list instance, so a caller that changes it also
        // changes what later calls see.
        return mTopLevelTagsIds;
    }

    @Override
    public boolean groupsHaveIndependantIndex(){
        return false;
    }
}
