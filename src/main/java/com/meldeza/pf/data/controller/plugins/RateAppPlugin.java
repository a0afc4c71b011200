package com.meldeza.pf.data.controller.plugins;

import android.content.Context;

import com.meldeza.common.Utils;
import com.meldeza.common.base.Date;
import com.meldeza.pf.App;
import com.meldeza.pf.R;
import com.meldeza.pf.data.controller.AbsPlugin;
import com.meldeza.pf.data.controller.ContentControllerParams;
import com.meldeza.pf.data.controller.MainContentController;
import com.meldeza.pf.data.repository.IRepository;

// Используется для управления процесом задавания вопроса с предложением оценить приложение.
public class RateAppPlugin extends AbsPlugin {
    public RateAppPlugin(ContentControllerParams contentControllerParams) {
        super(contentControllerParams);
    }

    public RateAppPlugin(MainContentController mainContentController) {
        super(mainContentController);
    }

    public RateAppPlugin(AbsPlugin plugin) {
        super(plugin);
    }

    // В параметре "USER_RATE_DATE" хранится дата, когда пользователь оценил наше приложение.
    // Если дата не пуста, больше вопрос задавать не нужно.

    // Возвращает дату, когда пользователь оценил рейтинг приложения
    public Date getUserRatingDate() {
        return mContentControllerParams.getRepository().getDateParameter("USER_RATE_DATE");
    }

    // Устанавливаем дату, когда пользователь оценил наше приложение
    public void setUserRatingDate(Date date) {
        mContentControllerParams.getRepository().setDateParameter("USER_RATE_DATE", date);
    }


    // В параметре "USER_REMIND_RATE_DATE" хранится дата для напоминания о рейтинге нашего приложения.
    // Если дата раньше или равна сегоднешнему дню, то нужно задать пользователю вопрос об оценке нашего
    // приложения.

    // Чтение времени для напоминания о рейтинге нашего приложения
    public Date getRemindRateDate() {
        return mContentControllerParams.getRepository().getDateParameter("USER_REMIND_RATE_DATE", ContentControllerParams.MIN_DATE);
    }

    // Записываем время для напоминания о рейтинге нашего приложения
    public void setRemindRateDate(Date date) {
        mContentControllerParams.getRepository().setDateParameter("USER_REMIND_RATE_DATE", date);
    }

    // Проверяет - нужно ли спрашивать пользователя об оценке работы приложения
    public boolean canAskUserToRateApp(){
        final Context                        context      = mContentControllerParams.getContext();
        final IRepository                    repository   = mContentControllerParams.getRepository();

        final Date    userRatingDate  = getUserRatingDate();
        final boolean isNotRated      = Utils.isNull(userRatingDate);

        if (!isNotRated)
            return false;

        final Date firstTransactDate = repository.getFirstTransactDate();
        final Date date = (firstTransactDate == null)? Date.today(): firstTransactDate; //date to compare
        App.SystemLog("firstTranDate: " + date.toString());

        final int     afterDays       = context.getResources().getInteger(R.integer.request_evaluate_after_days);

        return date.beforeOrEqual(Date.today().prev(afterDays)) & getRemindRateDate().beforeOrEqual(Date.today());

    }

}
