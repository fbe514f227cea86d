// The cloud functions that the app calls (Examify.java, ChatActivity.java), written from their callers.
const ERROR_LOGIN = 'Invalid email or password.'; // the app's R.string.error_login, which Examify.login looks for
const master = { useMasterKey: true };

async function userByEmail(email) {
    const user = await new Parse.Query(Parse.User).equalTo('email', email).first(master);
    if (!user) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No user with the email ' + email);
    return user;
}

Parse.Cloud.define('login', async (request) => {
    const user = await new Parse.Query(Parse.User).equalTo('email', request.params.email).first(master);
    try {
        return await Parse.User.logIn(user.get('username'), request.params.password);
    } catch (e) {
        throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, ERROR_LOGIN);
    }
});

// Stand-in: the details come from Examify's student records, an outside system that can't be had here.
// It finds the user by that email and changes nothing.
Parse.Cloud.define('importDetails', async (request) => {
    await userByEmail(request.params.email);
    return true;
});

// Gives a mentee without a mentor the mentor with the fewest mentees.
Parse.Cloud.define('getMentor', async (request) => {
    const user = await userByEmail(request.params.email);
    if (user.get('isMentor') || user.get('mentor')) return user.get('mentor');

    let mentor = null, fewest = Infinity;
    for (const candidate of await new Parse.Query(Parse.User).equalTo('isMentor', true).find(master)) {
        const mentees = await new Parse.Query(Parse.User).equalTo('mentor', candidate).count(master);
        if (mentees < fewest) {
            mentor = candidate;
            fewest = mentees;
        }
    }
    if (!mentor) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No mentor');
    user.set('mentor', mentor);
    await user.save(null, master);
    return mentor;
});

Parse.Cloud.define('applyCoupon', async (request) => {
    const coupon = await new Parse.Query('Coupon').equalTo('code', request.params.coupon).include('subscription').first(master);
    if (!coupon) throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'Unknown coupon');
    return coupon.get('subscription');
});

// Pushes again to the calling user each message to it created after lastChatCreatedAt.
Parse.Cloud.define('downtimeRecovery', async (request) => {
    if (!request.user) throw new Parse.Error(Parse.Error.INVALID_SESSION_TOKEN, 'Not logged in');
    const chats = await new Parse.Query('ChatMessage').equalTo('to', request.user)
        .greaterThan('createdAt', new Date(request.params.lastChatCreatedAt)).find(master);
    for (const chat of chats) {
        await Parse.Push.send({
            where: new Parse.Query(Parse.Installation).equalTo('user', request.user),
            data: { objectId: chat.id },
        }, master);
    }
    return chats.length;
});

// A user may not change another user: the admin's choice is saved with the master key.
Parse.Cloud.define('assignMentor', async (request) => {
    const mentee = await new Parse.Query(Parse.User).get(request.params.mentee, master);
    mentee.set('mentor', await new Parse.Query(Parse.User).get(request.params.mentor, master));
    await mentee.save(null, master);
    return true;
});
